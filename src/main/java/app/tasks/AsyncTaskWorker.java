/*
 * Runs one background job per thread for a SIP client: the constructors store arguments in public
 * fields and startTask launches the thread, whose run method dispatches on taskType. Jobs include
 * network requests, DNS lookups, SIP stack stop and exit, ffmpeg recording and ffplay playback
 * control, file writes and delayed startup work. Results go to result and answer and to the shared
 * AppConstants object, which also holds the processes, readers and state codes that start, stop
 * and reader tasks pass between each other. Stop tasks spawn follow-up workers, so one request
 * often spans several threads.
 */
package app.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import com.lanmelio.mizudroid.sipstack.SipStack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * Background worker thread that performs a single asynchronous task.
 *
 * Most constructors store their parameters and start the thread right away. The task executes once
 * and the instance must not be reused.
 *
 * Results are stored in member variables ({@link #result}, {@link #answer}) and in the core instance.
 *
 * Waits are chunked so that cancellation can be observed.
 */
public final class AsyncTaskWorker extends Thread {

    // ring state reported by the ringtone task: 1 ringing, 0 stopped, -1 ring start finished
    public static int ringState=-1;

    /**
     * Task type codes given to the constructors and dispatched by run; taskName maps each back to
     * its label. They are private, so code outside this class cannot name them and passes the bare
     * int. Codes 47 and 48 are not defined, so taskName(47) yields "MATASK_UNKNOWN_47" and run
     * takes its default branch and does nothing.
     */
    private final static int MATASK_NONE=1;
    private final static int MATASK_CHECKLICENSE=2;
    private final static int MATASK_CHECKGEO=3;
    private final static int MATASK_HTTPREQ=4;
    private final static int MATASK_APIREQ=5;
    private final static int MATASK_USERLICENSEKEYINPUT=6;
    private final static int MATASK_DNSLOOKUP_SRV=7;
    private final static int MATASK_DNSLOOKUP_A=8;
    private final static int MATASK_COMMONINIT2=9;
    private final static int MATASK_API_Stop=10;
    private final static int MATASK_API_FullStop=11;
    private final static int MATASK_API_Exit=12;
    private final static int MATASK_API_ExitEx=13;
    private final static int MATASK_LOCALIPFROMGOO=14;
    private final static int MATASK_AUDICLOSE_PLAYER=15;
    private final static int MATASK_AUDICLOSE_RECORDER=16;
    private final static int MATASK_STARTMEDIA=17;
    private final static int MATASK_PLAYRINGTONE=18;
    private final static int MATASK_GETAUDIOCFG=19;
    private final static int MATASK_REFRESHMIXERS=20;
    private final static int MATASK_LCCERRDSPLAY=21;
    private final static int MATASK_WPAPI_TCPSERVER=22;
    private final static int MATASK_WPAPI_TLSSERVER=23;
    private final static int MATASK_WPAPI_TCPCLIENT=24;
    private final static int MATASK_WPAPI_TCPUDP=25;
    private final static int MATASK_WPAPI_SRVTCPCLIENT=26;
    private final static int MATASK_TLSCERTDOWNLOAD=27;
    private final static int MATASK_ASKFORWHITELIST=28;
    private final static int MATASK_WRITETEXTFILE=29;
    private final static int MATASK_WRITEBINARYFILE=30;
    private final static int MATASK_START_FFMPEG=31;
    private final static int MATASK_START_FFPLAY=32;
    private final static int MATASK_STOP_FFMPEG=33;
    private final static int MATASK_STOP_FFMPEG2=34;
    private final static int MATASK_STOP_FFPLAY=35;
    private final static int MATASK_STOP_FFPLAY2=36;
    private final static int MATASK_FFMPEG_STDOUT=37;
    private final static int MATASK_FFMPEG_STDERR=38;
    private final static int MATASK_FFPLAY_STDOUT=39;
    private final static int MATASK_FFPLAY_STDERR=40;
    private final static int MATASK_GETVIDEODEVICES=41;
    private final static int MATASK_CHCECKFFMPEGBIN=42;
    private final static int MATASK_TEST=43;
    private final static int MATASK_MAINLOGICPREINIT=44;
    private final static int MATASK_DNSLOOKUP_G=45;
    private final static int MATASK_DELAYEDSTARTUPTASKS=46;
    private final static int MATASK_GETMIXERINFO=49;
    private final static int MATASK_STOPBUFFEREDREADER=50;
    private final static int MATASK_PROCESSDESTROY=51;
    private final static int MATASK_PROCESSDESTROY2=52;
    private final static int MATASK_CHCECKFFMPEGBINX=53;
    private final static int MATASK_STOPAUDIOCLIP=54;
    private final static int MATASK_HTTPREQ_SCURL=55;

    /**
     * Shared app object that every task reads settings from and writes results into; the four SIP
     * stop and exit tasks set it to null after their work, which also skips the finish log at the
     * end of run.
     */
    public AppConstants core=null;
    /**
     * Volatile because finishTask and other threads set it while the worker thread polls it in
     * every wait and read loop; once it is true, waits return false and the reader loops stop.
     */
    public volatile boolean cancelled = false;
    /**
     * Selects the branch in run; startTask sets it before start(), so it is fixed for the thread's
     * lifetime. An instance built with the one-argument constructor keeps MATASK_NONE until
     * startTask is called.
     */
    public int taskType=MATASK_NONE;
    /**
     * Numeric outcome: STARTMEDIA stores the return of startMedia, GETAUDIOCFG stores 999, and
     * DELAYEDSTARTUPTASKS stores 1 once init ran and 2 if a stale stderr log was deleted. Other
     * tasks leave it at 0.
     */
    public int result=0;
    /**
     * Text outcome of the request and lookup tasks, including their placeholders such as "-" or
     * "ERROR: no answers"; it is also printed in the finish log.
     */
    public String answer="";
    /**
     * Ring request for PLAYRINGTONE and the third argument of writeTextFile for WRITETEXTFILE. No
     * constructor here sets it, so a caller must assign it on an unstarted instance before calling
     * startTask.
     */
    public boolean ringing=false;
    /**
     * General int argument: a call line for the video tasks, a delay in ms for COMMONINIT2, a
     * selector for ASKFORWHITELIST and CHCECKFFMPEGBIN, the value handed to handleClient and
     * writeBinaryFile, and an extra value passed to the DNS lookups.
     */
    public int intArg1=0;
    /**
     * Second int argument, used by the ffplay tasks to pick the window: 5 local preview, 6 stream
     * preview, anything else remote play. START_FFPLAY also uses 5 and above to choose normal
     * thread priority.
     */
    public int videoType=0;
    /**
     * First string argument, such as the request for HTTPREQ, the host for the DNS tasks, the file
     * key for WRITEBINARYFILE or the process name for PROCESSDESTROY2; its default is empty, not
     * null.
     */
    public String strArg1="";
    /**
     * Second string argument: "forced" turns on forced SRV and A lookups, DNSLOOKUP_G parses it as
     * a flag, and WRITETEXTFILE uses it as its pendingWrites key. The empty default keeps
     * strArg2.equals calls from throwing.
     */
    public String strArg2="";
    /**
     * Object handed to the task: a SipStack, audio player or recorder, CallInfo, Socket,
     * BufferedReader or Process. Each branch that uses it casts it and sets the field to null, so
     * the worker does not keep the object alive afterwards.
     */
    public Object payload=null;
    /**
     * Monitor for waitNotify, created on first use; finishTask calls notifyAll on it so a waiter
     * wakes at once instead of after its 100 ms slice.
     */
    public Object lock=null;
    /**
     * Bytes for WRITEBINARYFILE; like ringing, it can only be set on an unstarted instance.
     */
    public byte data[]=null;

    /**
     * Creates a task instance without starting it.
     *
     * @param owner Core instance used to access shared app state and call app methods.
     */
    public AsyncTaskWorker(AppConstants owner) {
        // Names the thread but does not start it and leaves taskType at MATASK_NONE, so the caller
        // fills the fields first and then calls startTask.
        setName("MAsyncTask");
        core = owner;
        lock=null; // allocated lazily in waitNotify
    }

    /**
     * Returns the label of a type code for logs. A negative argument means this task's own type,
     * so taskName(-1) on an A lookup gives "MATASK_DNSLOOKUP_A", and an undefined code such as 47
     * gives "MATASK_UNKNOWN_47".
     */
    public final String taskName(int type) {
        if (type<0) type=taskType;
        switch(type) {
            case MATASK_NONE: return "MATASK_NONE";
            case MATASK_CHECKLICENSE: return "MATASK_CHECKLICENSE";
            case MATASK_CHECKGEO: return "MATASK_CHECKGEO";
            case MATASK_HTTPREQ: return "MATASK_HTTPREQ";
            case MATASK_APIREQ: return "MATASK_APIREQ";
            case MATASK_USERLICENSEKEYINPUT: return "MATASK_USERLICENSEKEYINPUT";
            case MATASK_DNSLOOKUP_SRV: return "MATASK_DNSLOOKUP_SRV";
            case MATASK_DNSLOOKUP_A: return "MATASK_DNSLOOKUP_A";
            case MATASK_COMMONINIT2: return "MATASK_COMMONINIT2";
            case MATASK_API_Stop: return "MATASK_API_Stop";
            case MATASK_API_FullStop: return "MATASK_API_FullStop";
            case MATASK_API_Exit: return "MATASK_API_Exit";
            case MATASK_API_ExitEx: return "MATASK_API_ExitEx";
            case MATASK_LOCALIPFROMGOO: return "MATASK_LOCALIPFROMGOO";
            case MATASK_AUDICLOSE_PLAYER: return "MATASK_AUDICLOSE_PLAYER";
            case MATASK_AUDICLOSE_RECORDER: return "MATASK_AUDICLOSE_RECORDER";
            case MATASK_STARTMEDIA: return "MATASK_STARTMEDIA";
            case MATASK_PLAYRINGTONE: return "MATASK_PLAYRINGTONE";
            case MATASK_GETAUDIOCFG: return "MATASK_GETAUDIOCFG";
            case MATASK_REFRESHMIXERS: return "MATASK_REFRESHMIXERS";
            case MATASK_LCCERRDSPLAY: return "MATASK_LCCERRDSPLAY";
            case MATASK_WPAPI_TCPSERVER: return "MATASK_WPAPI_TCPSERVER";
            case MATASK_WPAPI_TLSSERVER: return "MATASK_WPAPI_TLSSERVER";
            case MATASK_WPAPI_TCPCLIENT: return "MATASK_WPAPI_TCPCLIENT";
            case MATASK_WPAPI_TCPUDP: return "MATASK_WPAPI_TCPUDP";
            case MATASK_WPAPI_SRVTCPCLIENT: return "MATASK_WPAPI_SRVTCPCLIENT";
            case MATASK_TLSCERTDOWNLOAD: return "MATASK_TLSCERTDOWNLOAD";
            case MATASK_ASKFORWHITELIST: return "MATASK_ASKFORWHITELIST";
            case MATASK_WRITETEXTFILE: return "MATASK_WRITETEXTFILE";
            case MATASK_WRITEBINARYFILE: return "MATASK_WRITEBINARYFILE";
            case MATASK_START_FFMPEG: return "MATASK_START_FFMPEG";
            case MATASK_START_FFPLAY: return "MATASK_START_FFPLAY";
            case MATASK_STOP_FFMPEG: return "MATASK_STOP_FFMPEG";
            case MATASK_STOP_FFMPEG2: return "MATASK_STOP_FFMPEG2";
            case MATASK_STOP_FFPLAY: return "MATASK_STOP_FFPLAY";
            case MATASK_STOP_FFPLAY2: return "MATASK_STOP_FFPLAY2";
            case MATASK_FFMPEG_STDOUT: return "MATASK_FFMPEG_STDOUT";
            case MATASK_FFMPEG_STDERR: return "MATASK_FFMPEG_STDERR";
            case MATASK_FFPLAY_STDOUT: return "MATASK_FFPLAY_STDOUT";
            case MATASK_FFPLAY_STDERR: return "MATASK_FFPLAY_STDERR";
            case MATASK_GETVIDEODEVICES: return "MATASK_GETVIDEODEVICES";
            case MATASK_CHCECKFFMPEGBIN: return "MATASK_CHCECKFFMPEGBIN";
            case MATASK_TEST: return "MATASK_TEST";
            case MATASK_MAINLOGICPREINIT: return "MATASK_MAINLOGICPREINIT";
            case MATASK_DNSLOOKUP_G: return "MATASK_DNSLOOKUP_G";
            case MATASK_DELAYEDSTARTUPTASKS: return "MATASK_DELAYEDSTARTUPTASKS";
            case MATASK_GETMIXERINFO: return "MATASK_GETMIXERINFO";
            case MATASK_STOPBUFFEREDREADER: return "MATASK_STOPBUFFEREDREADER";
            case MATASK_PROCESSDESTROY: return "MATASK_PROCESSDESTROY";
            case MATASK_PROCESSDESTROY2: return "MATASK_PROCESSDESTROY2";
            case MATASK_CHCECKFFMPEGBINX: return "MATASK_CHCECKFFMPEGBINX";
            case MATASK_STOPAUDIOCLIP: return "MATASK_STOPAUDIOCLIP";
            case MATASK_HTTPREQ_SCURL: return "MATASK_HTTPREQ_SCURL";
            default:
            {
                // Undefined codes still get a distinct label holding the raw number, so logs stay
                // readable instead of failing.
                StringBuilder builder = new StringBuilder("MATASK_UNKNOWN_");
                return builder.append(type).toString();
            }
        }
    }

    // sorts the checked contacts into existing and missing lists based on the server answer
    public final void handleContactListAnswer(String res) {
        // Both lists are wrapped in commas so every entry, first and last included, is matched as
        // ",name:" or ",name," and a short name cannot hit inside a longer one. Example:
        // contactsToCheck "ann,bob" and answer "ann:1" give existingContacts ",ann," and
        // missingContacts ",bob,".
        try {
            String serverAnswer="," + res + ",";
            String remaining="," + core.contactsToCheck  + ",";
            // Takes one token per pass from the front of remaining and removes it; the cap bounds
            // the loop at 5000 passes.
            for (int i = 0; i < 5000; i++) {
                final String contact = core.firstToken(remaining,",", false, -1);
                remaining = core.removeFirstToken(remaining,",", false, -1);
                if (contact.length()>0)
                {
                    // A contact counts as existing when the server answer holds it followed by a
                    // colon; every other checked contact lands in missing. An answer of
                    // "noneexists" therefore puts every checked contact in missingContacts.
                    if (serverAnswer.contains("," + contact + ":"))
                    {
                        // A contact already listed is not added twice; an empty list is first set
                        // to "," so the first append yields ",ann," and the list keeps its
                        // comma-wrapped shape.
                        if (!core.existingContacts.contains("," + contact + ","))
                        {
                            if (core.existingContacts.length()<1) core.existingContacts = ",";
                            core.existingContacts = core.existingContacts + contact + ",";
                        }
                    }
                    else if (!core.missingContacts.contains("," + contact + ","))
                    {
                        if (core.missingContacts.length()<1) core.missingContacts = ",";
                        core.missingContacts = core.missingContacts + contact + ",";
                    }
                }
                // Stops once only "" or a lone comma is left, which holds no further contact.
                if (remaining.length()<2) break;
            }
        }catch (Throwable e)
        {
            core.logException(3,"HandleContactlistExistAnswera", e);
        }

        // Runs in its own try, so an error while sorting contacts does not prevent the event post.
        try {
            // Posts event 27 to the stack controller only when subscriptions are on and
            // subscribeList is longer than one character.
            if (core.subscribeEnabled && core.subscribeList.length()>1)
            {
                SipStackController controller = core.sipController;
                if (controller != null)
                    controller.postEvent(27,null,-1,"","");
            }
        }catch (Throwable e)
        {
            core.logException(3,"HandleContactlistExistAnswerb", e);
        }
    }

    /**
     * Sleeps while the worker thread is still running.
     *
     * Sleep is performed in 100 ms chunks so the wait can end early when the task is cancelled.
     *
     * @return true if the task is still running after the wait; false if it was cancelled or stopped
     */
    public final boolean waitWhileRunning(long msec)
    {
        try
        {
            // Waits under 100 ms are one plain sleep between two running checks, so
            // waitWhileRunning(50) sleeps 50 ms and returns true only if nothing stopped the task
            // meanwhile.
            if (msec < 100)
            {
                if(!(cancelled || core.exiting || !isAlive()))
                {
                    Thread.sleep(msec);
                    if(!(cancelled || core.exiting || !isAlive()))
                        return true;
                }
                return false;
            }
            // Number of 100 ms slices; msec is cast to int before dividing, so 2500 gives 25
            // slices and 250 gives 2, dropping the 50 ms remainder.
            int divide=((int)msec/100);
            long begin = SystemClock.elapsedRealtime();
            for(long counter=0;counter<divide;counter++)
            {
                if(cancelled || core.exiting || !isAlive()) return false;
                // Returns true early once the elapsed time passes msec, covering slices that
                // overslept; elapsedRealtime keeps counting in deep sleep and ignores wall-clock
                // changes.
                if(SystemClock.elapsedRealtime()-begin > msec) return true;
                Thread.sleep(100);
            }
            // Reports the running state after the last slice, so the caller learns whether it may
            // continue.
            return !(cancelled || core.exiting || !isAlive());
        }catch (Throwable e) {
            // An interrupted sleep or a null core ends the wait as false; the null check keeps the
            // logging itself from throwing.
            if (core != null) core.logException(3,"MAsyncTask Wait", e);
            return false;
        }
    }

    /**
     * Waits on the internal lock until the timeout expires or the task is cancelled.
     *
     * The wait is performed in 100 ms chunks to allow fast shutdown.
     *
     * @param msec maximum time to wait in milliseconds
     * @return true if at least one wait on the lock was entered
     */
    public final boolean waitNotify(long msec)
    {
        // Stays false until a wait on the lock is actually entered, so callers can tell an
        // immediate return from a real wait.
        boolean ret=false;
        try
        {
            if (cancelled || core.exiting || !isAlive()) return false;
            // Same slicing as waitWhileRunning: 1000 ms gives ten waits of up to 100 ms each.
            int divide = ((int) msec / 100);
            long begin=SystemClock.elapsedRealtime();

            // Creating the lock here is what gives finishTask's notifyAll something to wake;
            // before the first waitNotify the field is null.
            if(lock == null) lock = new Object();

            long counter=0;
            while(counter<divide)
            {
                if(cancelled || core.exiting || !isAlive()) return ret;
                if(SystemClock.elapsedRealtime()-begin > msec) break;
                // Reads the field once into a local so a concurrent change between the null check
                // and the synchronized block cannot be dereferenced as null.
                Object currentLock=lock;
                if(currentLock==null) break;
                // wait(100) releases the monitor and returns on notifyAll or after 100 ms,
                // whichever comes first, so cancellation is re-checked at least ten times a
                // second.
                synchronized (currentLock) {ret=true; lock.wait(100);}
                counter++;
            }

            // Logs a timeout warning only at log level 3 or above, when all slices or the full
            // time ran out while the task is still running; a wake-up from finishTask sets
            // cancelled first and is not logged.
            if(core!=null && core.logLevel >= 3 && (counter >= divide || SystemClock.elapsedRealtime()-begin > msec) && !(cancelled || core.exiting || !isAlive()))
                core.log(3,"EVENT,(warn) thread wait timeout "+Long.toString(msec)+" "+Long.toString(divide)+" for task: "+taskName(taskType),false);

            return ret;
        } catch (Throwable e) {
            // Logs the abrupt end with the task label and returns whether any wait had begun.
            if (core != null) core.logException(3,new StringBuilder("MAsyncTask abrupt termination ").append(taskName(taskType)).toString(), e);
            return ret;
        }
    }

    /**
     * Starts this task without parameters.
     */
    public AsyncTaskWorker(AppConstants owner, int type) {
        // Starts at once with only the type; the int and string arguments keep their defaults of 0
        // and empty.
        startTask(owner,type);
    }

    /**
     * Starts this task with an int parameter.
     */
    public AsyncTaskWorker(AppConstants owner, int type, int intArg1) {
        // Fields are assigned before startTask because Thread.start makes earlier writes visible
        // to the new thread; values set after construction could race with run.
        this.intArg1 = intArg1;
        startTask(owner,type);
    }

    /**
     * Starts this task with two int parameters.
     */
    public AsyncTaskWorker(AppConstants owner, int type, int intArg1, int videoType) {
        // Used by the ffmpeg and ffplay helper tasks to pass both the line and the video type.
        this.intArg1 = intArg1;
        this.videoType = videoType;
        startTask(owner,type);
    }

    /**
     * Starts this task with an object parameter and a string parameter.
     */
    public AsyncTaskWorker(AppConstants owner, int type, Object target, String strArg1) {
        // Pairs an object with a string, as PROCESSDESTROY2 uses a process together with the name
        // it passes to killProcesses.
        this.strArg1 = strArg1;
        payload = target;
        startTask(owner,type);
    }

    /**
     * Starts this task with a string parameter.
     */
    public AsyncTaskWorker(AppConstants owner, int type, String strArg1) {
        this.strArg1 = strArg1;
        startTask(owner,type);
    }

    /**
     * Starts this task with two string parameters.
     */
    public AsyncTaskWorker(AppConstants owner, int type, String strArg1, String strArg2) {
        this.strArg1 = strArg1;
        this.strArg2 = strArg2;

        startTask(owner,type);
    }

    /**
     * Starts this task with two string parameters and an int parameter.
     */
    public AsyncTaskWorker(AppConstants owner, int type, String strArg1, String strArg2, int intArg1) {
        // Carries host, flag string and int for the DNS lookups in one call.
        this.strArg1 = strArg1;
        this.strArg2 = strArg2;
        this.intArg1 = intArg1;
        startTask(owner,type);
    }

    /**
     * Starts a task that closes the given buffered reader.
     */
    public AsyncTaskWorker(AppConstants owner, Object target) {
        // Closing runs on this new thread, so the caller that hands off a reader does not block on
        // its close.
        payload = target;
        startTask(owner,MATASK_STOPBUFFEREDREADER);
    }

    /**
     * Starts a task that serves the given client socket.
     */
    public AsyncTaskWorker(AppConstants owner, Object target, int intArg1) {
        // Serves one socket per worker thread; intArg1 is passed through to handleClient
        // unchanged.
        this.intArg1 = intArg1;
        payload = target;
        startTask(owner,MATASK_WPAPI_SRVTCPCLIENT);
    }

    /**
     * Takes the stack from payload and clears the field, stops it with false, then calls exit on
     * its session and drops the listener. A null stack or session ends early, and then the
     * listener stays set. Exceptions here reach the catch in run.
     */
    public final void releaseSipStack() {
        SipStack stack=(SipStack)payload;
        payload=null;
        if(stack==null) return;
        stack.stop(false);
        SipSession engine=stack.engine;
        if(engine==null) return;
        engine.exit();
        stack.listener=null;
    }

    /**
     * Same sequence as releaseSipStack, but the session ends with exitEx.
     */
    public final void destroySipStack() {
        SipStack stack=(SipStack)payload;
        payload=null;
        if(stack==null) return;
        stack.stop(false);
        SipSession engine=stack.engine;
        if(engine==null) return;
        engine.exitEx();
        stack.listener=null;
    }

    /**
     * Raises the static fullStopRequested flag first, so it is set even when payload holds no
     * stack; then stops with true and shuts the session down in AppConstants.stopMode. Errors are
     * reported at level 2 here instead of reaching run.
     */
    public final void fullStopSipStack() {
        try {
            AppConstants.fullStopRequested=true;
            SipStack stack=(SipStack)payload;
            payload=null;
            if(stack==null) return;
            stack.stop(true);
            SipSession engine=stack.engine;
            if(engine==null) return;
            engine.shutdown(AppConstants.stopMode);
        }catch (Throwable e) {
            core.reportException(2,"SIPStack FullStop", e);
        }
    }

    /**
     * Plain stop: stop(false) and the same shutdown as the full stop, without the static flag; the
     * listener stays attached.
     */
    public final void stopSipStack() {
        try {
            SipStack stack=(SipStack)payload;
            payload=null;
            if(stack==null) return;
            stack.stop(false);
            SipSession engine=stack.engine;
            if(engine==null) return;
            engine.shutdown(AppConstants.stopMode);
        }catch (Throwable e) {
            core.reportException(2,"SIPStack Stop", e);
        }
    }

    /**
     * Starts the worker thread.
     */
    public final void startTask(AppConstants owner, int type) {
        // Shared by all starting constructors: sets owner, type and a null lock, then starts the
        // thread. Calling it a second time on one instance makes start() throw
        // IllegalThreadStateException.
        setName("MAsyncTask");
        core = owner;
        taskType=type;
        lock=null; // allocated lazily in waitNotify
        start();
    }

    /**
     * Marks the task cancelled and wakes any thread blocked in waitNotify; only a first finish
     * with a lock present, the app not exiting and the thread alive also lowers priority before a
     * final wait. Run calls it on its normal exits, and being public it can also be called from
     * another thread. Any exception is swallowed.
     */
    public final void finishTask() {
        try {
            // Keeps the earlier flag before overwriting it, so the final branch can tell a first
            // finish from a repeated one.
            boolean wasCancelled = cancelled;
            cancelled = true;

            Object currentLock=lock;
            if (currentLock!=null)
                synchronized (currentLock) {lock.notifyAll();}

            if (lock != null && !wasCancelled && !core.exiting  && isAlive()) {
                core.setThreadLowPriority("MAsyncTask_" + taskName(taskType));
                waitWhileRunning(5000);
            }
        }catch (Throwable e) {}
    }

    /**
     * Reports true when the task was cancelled, the app is exiting or the thread has ended; any
     * exception, such as a null core after a SIP stop task, also yields true.
     */
    public final boolean isStopped()
    {
        boolean stopped=true;
        try
        {
            if (!cancelled && !core.exiting && isAlive()) stopped=false;
        }catch (Throwable e) {}
        return stopped;
    }

    /**
     * Worker thread body.
     *
     * Performs the task selected by {@code taskType}. The method may block on network, DNS and
     * process IO. Results are written back to member fields (e.g. {@link #result}, {@link #answer})
     * and to the associated core instance.
     */
    @Override
    public final void run() {
        try {
            // core is checked because an instance could be started without an owner; the priority
            // setup and start log are then skipped.
            if (core!=null)
            {
                core.onTaskStart(taskName(taskType));
                // STARTMEDIA and CHCECKFFMPEGBINX run at high priority. The first list runs at low
                // priority and the second at normal priority. Previews (START_FFPLAY with videoType
                // 5 or 6) also run at normal priority, and other tasks keep the default thread
                // priority.
                if(taskType!=MATASK_STARTMEDIA && taskType!=MATASK_CHCECKFFMPEGBINX)
                {
                    // Example: an HTTPREQ task runs at low priority, a FFMPEG_STDERR reader at
                    // normal priority, and a DNSLOOKUP_A task keeps the default because it is in
                    // neither list.
                    if(taskType==MATASK_STOPBUFFEREDREADER || taskType==MATASK_PROCESSDESTROY2 || taskType==MATASK_CHECKLICENSE || taskType==MATASK_CHECKGEO || taskType==MATASK_HTTPREQ || taskType==MATASK_HTTPREQ_SCURL || taskType==MATASK_APIREQ || taskType==MATASK_USERLICENSEKEYINPUT || taskType==MATASK_TLSCERTDOWNLOAD || taskType==MATASK_WRITETEXTFILE || taskType==MATASK_CHCECKFFMPEGBIN || taskType==MATASK_DNSLOOKUP_G || taskType==MATASK_DELAYEDSTARTUPTASKS)
                        core.setThreadLowPriority("MAsyncTask_" + taskName(taskType));
                    else if((taskType==MATASK_START_FFPLAY && videoType>=5) || taskType==MATASK_WPAPI_TCPSERVER || taskType==MATASK_STOPAUDIOCLIP || taskType==MATASK_WPAPI_TLSSERVER || taskType==MATASK_WPAPI_TCPCLIENT || taskType==MATASK_WPAPI_TCPUDP || taskType==MATASK_STOP_FFMPEG || taskType==MATASK_STOP_FFMPEG2 || taskType==MATASK_STOP_FFPLAY2 || taskType==MATASK_FFMPEG_STDOUT || taskType==MATASK_FFMPEG_STDERR || taskType==MATASK_FFPLAY_STDOUT || taskType==MATASK_FFPLAY_STDERR)
                        core.setThreadNormalPriority("MAsyncTask_" + taskName(taskType));
                }
                else
                    core.setThreadHighPriority("MAsyncTask_" + taskName(taskType));

                // Start log at level 5; the WRITETEXTFILE form leaves out strArg1, the text handed
                // to writeTextFile, so file contents do not reach the log.
                if(core.logLevel>=5)
                    if(taskType==MATASK_WRITETEXTFILE)
                        core.log(5,"EVENT,async task start "+taskName(taskType)+" (pb: "+AppConstants.boolToString(ringing)+" pi1: "+AppConstants.intToString(intArg1)+" pi2: "+AppConstants.intToString(videoType)+" p2: " + strArg2 + ")");
                    else
                        core.log(5,"EVENT,async task start "+taskName(taskType)+" (pb: "+AppConstants.boolToString(ringing)+" pi1: "+AppConstants.intToString(intArg1)+" pi2: "+AppConstants.intToString(videoType)+" p1: " + strArg1 + " p2: " + strArg2 + ")");
            }

            // Start time for the duration printed in the finish log.
            long begin=AppConstants.nowMillis();

            // A task already cancelled when its thread reaches this point skips all work and only
            // runs finishTask.
            if(cancelled)
            {
                finishTask();
                return;
            }

            // Each branch reads the fields the constructor set; an exception escapes to the catch
            // at the end of run, which reports it.
            switch ( taskType )
            {
                case MATASK_CHECKLICENSE:
                    core.checkLicense(strArg1);
                    break;
                case MATASK_CHECKGEO:
                    core.checkGeo(false);
                    break;
                case MATASK_HTTPREQ:
                {
                    // An empty answer is replaced so listeners always get a non-empty RESULT
                    // field; the message is framed as ANSWER,RESULT:...,REQUEST:...,EOFANSWER and
                    // sent with code 240.
                    String answer = core.httpRequest(strArg1,strArg2);
                    if (answer.length()<1)
                        answer="ERROR: no answers";
                    this.answer=answer;
                    core.sendToListeners("ANSWER,RESULT:" + answer + ", REQUEST:" + strArg1 + ",EOFANSWER", 240);
                    if(core.logLevel>=5) core.log(5,"EVENT,http async api req answer is " + answer);
                    break;
                }
                case MATASK_HTTPREQ_SCURL:
                {
                    // Same request as HTTPREQ, but the answer is only stored and logged, not sent
                    // to listeners.
                    String answer = core.httpRequest(strArg1,strArg2);
                    if (answer.length()<1)
                        answer="ERROR: no answers";
                    this.answer=answer;
                    if(core.logLevel>=5) core.log(5,"EVENT,http scurl api req answer is " + answer);
                    break;
                }
                case MATASK_APIREQ:
                {
                    // An empty answer becomes "noneexists", which matches no contact, so
                    // handleContactListAnswer then files every checked contact as missing.
                    String answer = core.apiRequest(strArg1);
                    if (answer.length()<1)
                        answer="noneexists";
                    core.sendToListeners("SERVERCONTACTS,"+answer,241);

                    // Listeners and handleContactListAnswer get the full answer. Only the logged
                    // copy is cut to 100 characters.
                    this.answer=answer;
                    if(core.logLevel>=5) core.log(5,"EVENT,api req answer is " + (answer.length()>100 ? answer.substring(0,100) : answer));

                    handleContactListAnswer(answer);
                    break;
                }
                case MATASK_USERLICENSEKEYINPUT:
                    core.handleLicenseKeyInput(strArg1);
                    break;
                case MATASK_DNSLOOKUP_SRV:
                    // A null or empty host only logs and leaves answer empty.
                    if(strArg1!=null && strArg1.length()>=1)
                    {
                        // Counts pending SRV lookups; the decrement below never takes the counter
                        // below zero.
                        core.srvLookupsPending++;
                        boolean forced = strArg2.equals("forced");

                        // Tags this lookup with thread id and host, for example
                        // "s+42+sip.example.com;", in dnsLookupsRunning while it is in flight; the
                        // same tag is removed once the lookup returns.
                        String lookupTag="s+"+AppConstants.longToString(Thread.currentThread().getId())+ "+" +strArg1+";";
                        if(!core.dnsLookupsRunning.contains(";"+lookupTag))  core.dnsLookupsRunning=core.dnsLookupsRunning+lookupTag;

                        // A null or empty result is stored as "-", so readers of the result see a
                        // finished lookup even when nothing was found.
                        String answer = core.srvLookup(strArg1, forced, intArg1);
                        if (answer==null || answer.length()<1)
                            answer="-";
                        this.answer=answer;
                        // Finished lookups of the host "monitor.example" are logged only from
                        // level 7 up; other hosts log from level 5.
                        if(core.logLevel>=5 && (core.logLevel>=7 || !strArg1.equalsIgnoreCase("monitor.example")))
                            core.log(5,"EVENT,async task dns srv finished for "+ strArg1 +": " + answer);

                        if(core.srvLookupsPending>0) core.srvLookupsPending--;
                        // Records host, result and state 1 in core, then drops the running tag.
                        core.lastSrvHost = strArg1;
                        core.lastSrvResult = answer;
                        core.srvLookupState = 1;
                        core.dnsLookupsRunning = core.replaceString(core.dnsLookupsRunning,lookupTag,"");
                    }
                    else
                        core.log(5,"EVENT,async task no dns lookup parameter a");
                    break;
                case MATASK_DNSLOOKUP_A:
                    if(strArg1!=null && strArg1.length()>=1)
                    {
                        // Same bookkeeping as the SRV branch, with an "a+" tag and the A-record
                        // counter and result fields.
                        core.aLookupsPending++;
                        boolean forced = strArg2.equals("forced");

                        String lookupTag="a+"+AppConstants.longToString(Thread.currentThread().getId())+ "+" +strArg1+";";
                        if(!core.dnsLookupsRunning.contains(";"+lookupTag)) core.dnsLookupsRunning=core.dnsLookupsRunning+lookupTag;

                        // Any nonzero dnsResolverMode uses aLookupAlt, zero uses aLookup; both
                        // take the same host, forced flag and intArg1.
                        String answer = (core.dnsResolverMode!=0)?core.aLookupAlt(strArg1, forced, intArg1):core.aLookup(strArg1, forced, intArg1);
                        if (answer==null || answer.length()<1)
                            answer="-";
                        this.answer=answer;
                        if(core.logLevel>=5 && (core.logLevel>=7 || !strArg1.equalsIgnoreCase("monitor.example")))
                            core.log(5,"EVENT,async task dns a finished for "+ strArg1 +": " + answer);
                        if(core.aLookupsPending>0)
                            core.aLookupsPending--;
                        core.lastAHost = strArg1;
                        core.lastAResult = answer;
                        core.aLookupState = 1;
                        core.dnsLookupsRunning = core.replaceString(core.dnsLookupsRunning,lookupTag,"");
                    }
                    else
                        core.log(5,"EVENT,async task no dns lookup parameter a");
                    break;
                case MATASK_COMMONINIT2:
                    // A positive intArg1 delays commonInit2 by that many ms, waited in 100 ms
                    // slices.
                    if(intArg1>0)
                        this.waitWhileRunning(intArg1);
                    if(core!=null) core.commonInit2();
                    break;
                case MATASK_API_Stop:
                    // After the stack is handled the task drops its core reference, so the finish
                    // log below is skipped for the four SIP stop and exit tasks.
                    stopSipStack();
                    core=null;
                    break;
                case MATASK_API_FullStop:
                    fullStopSipStack();
                    core=null;
                    break;
                case MATASK_API_Exit:
                    releaseSipStack();
                    core=null;
                    break;
                case MATASK_API_ExitEx:
                    destroySipStack();
                    core=null;
                    break;
                case MATASK_LOCALIPFROMGOO:
                {
                    // Counts a pending local address lookup; an empty result is stored as "-" in
                    // answer and in core.localAddress.
                    core.localIpLookupsPending++;
                    String ip = core.localAddressLookup();
                    if (ip.length()<1)
                        ip="-";
                    answer=ip;
                    core.log(6,"EVENT,async task local addr from google: " + ip);
                    core.localAddress=ip;
                    core.localIpLookupsPending--;
                    break;
                }
                case MATASK_AUDICLOSE_PLAYER:
                {
                    // payload is cleared before close, so the worker no longer holds the player
                    // even if close throws.
                    AudioPlayer p=(AudioPlayer)payload;
                    payload=null;
                    if(p!=null)
                        p.close();
                    break;
                }
                case MATASK_AUDICLOSE_RECORDER:
                {
                    AudioRecorder r=(AudioRecorder)payload;
                    payload=null;
                    if(r!=null)
                        r.close();
                    break;
                }
                case MATASK_STARTMEDIA:
                {
                    // Runs startMedia at high priority with intArg1 and strArg1 and keeps its
                    // return code in result; without a CallInfo result stays 0.
                    CallInfo ci=(CallInfo)payload;
                    payload=null;
                    if(ci!=null)
                    {
                        core.setThreadHighPriority("startmedia");
                        result=ci.startMedia(intArg1,strArg1);
                    }
                    break;
                }
                case MATASK_PLAYRINGTONE:
                    // A muted ringer turns a start request into a stop.
                    if(ringing && core.ringMuted)
                        ringing=false;

                    // ringState is static, so a single value is shared by every ringtone task.
                    if(ringing)
                        ringState=1;
                    else
                        ringState=0;

                    // Between the assignment above and this check another ringtone task may have
                    // set ringState to 0; that case is logged before the state is set to -1, the
                    // ring-start-finished value.
                    if(core.sipEngine != null && ringing)
                    {
                        if(ringState==0 && core.logLevel>=5)
                            core.log(5,"EVENT,ring stopped while start finished. Stopping again");
                        ringState=-1;
                    }
                    break;
                case MATASK_GETAUDIOCFG:
                    // Fixed code 999 is the only result this task produces.
                    result=999;
                    break;
                case MATASK_LCCERRDSPLAY:
                    core.displayLccError();
                    break;
                case MATASK_WPAPI_TCPSERVER:
                    // The server and client branches call the API server of the SIP engine; a null
                    // sipEngine throws a NullPointerException that the catch in run reports.
                    core.sipEngine.apiServer.startServer(2);
                    break;
                case MATASK_WPAPI_TLSSERVER:
                    core.sipEngine.apiServer.startServer(4);
                    break;
                case MATASK_WPAPI_TCPCLIENT:
                    core.sipEngine.apiServer.connectClient();
                    break;
                case MATASK_WPAPI_TCPUDP:
                    core.sipEngine.apiServer.startTcpUdp();
                    break;
                case MATASK_WPAPI_SRVTCPCLIENT:
                    // payload is cleared only after handleClient returns, so the socket stays
                    // referenced while it is being served.
                    core.sipEngine.apiServer.handleClient(this,intArg1, (Socket)payload);
                    payload=null;
                    break;
                case MATASK_TLSCERTDOWNLOAD:
                    core.downloadTlsCert(false);
                    break;
                case MATASK_ASKFORWHITELIST:
                {
                    // Waits about 3.3 s in cancellable slices before building the intent.
                    waitWhileRunning(3300);
                    final Intent i = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // context that need not be an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // intArg1 of 2 opens the system list of battery optimization exceptions; any
                    // other value asks the user to exempt this package, named by a package: URI.
                    if(intArg1==2)
                        i.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    else // power manager prompt
                    {
                        i.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        i.setData(Uri.parse("package:" + core.getContext().getPackageName()));
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    core.getContext().startActivity(i);
                    break;
                }
                case MATASK_WRITETEXTFILE:
                    // writerTask points at this task only while the write runs. Afterwards the
                    // ",path," entry is removed from pendingWrites while holding core's monitor
                    // (the string itself is replaced, so it can't serve as the lock).
                    core.writerTask=this;
                    // strArg1 and ringing go to writeTextFile along with strArg2; the same strArg2
                    // wrapped in commas is the entry removed from pendingWrites.
                    core.writeTextFile(strArg1, strArg2, ringing);
                    synchronized (core)
                    {
                        core.pendingWrites = core.replaceString(core.pendingWrites, "," + strArg2 + ",", "");
                    }
                    core.writerTask=null;
                    break;
                case MATASK_WRITEBINARYFILE:
                    // Same bookkeeping for binary data, but here strArg1 is the pendingWrites key:
                    // strArg1 "a.bin" removes ",a.bin," from the list.
                    core.writerTask=this;
                    core.writeBinaryFile(data,intArg1,strArg1);
                    synchronized (core)
                    {
                        core.pendingWrites = core.replaceString(core.pendingWrites, "," + strArg1 + ",", "");
                    }
                    core.writerTask=null;
                    break;
                case MATASK_START_FFMPEG:
                {
                    if(core.logLevel>=5)
                        core.log(5,"EVENT,start ffmpeg on line: "+AppConstants.intToStr(intArg1));

                    // finish previous instances
                    if (core.ffmpegOut != null)
                    {
                        // Each close or destroy sits in its own catch, so one failing stream does
                        // not stop the others or the process from being cleared; the fields are
                        // nulled either way.
                        try {core.ffmpegOut.close(); } catch (Throwable e) { }
                        core.ffmpegOut = null;
                    }
                    if (core.ffmpegErr != null)
                    {
                        try {core.ffmpegErr.close(); } catch (Throwable e) { }
                        core.ffmpegErr = null;
                    }
                    if (core.ffmpegProcess != null)
                    {
                        try {if(core.isProcessAlive(core.ffmpegProcess)) core.destroyProcess(core.ffmpegProcess,true);} catch (Throwable e) { }
                        core.ffmpegProcess = null;
                    }

                    // State 3 holds while the command is built and launched; it becomes 4 on a
                    // live process, 2 on a failed start, and stays 3 when video mode 3 hands
                    // recording to an external module.
                    core.ffmpegState=3;
                    // Payload type and internal codec id of the send codec; the id selects the
                    // encoder settings below.
                    int payloadType=core.codecPayload(core.sendCodec);
                    int codec=core.codecId(core.sendCodec);

                    // pick the local video port
                    if(core.videoSendPort<6) core.videoSendPort=core.videoLocalPort;
                    // Values below 6 count as unset: the send port falls back to the local port,
                    // then the base port, then a random value from 15020 to 16000 made even, so
                    // 15437 becomes 15438.
                    if(core.videoSendPort<6) core.videoSendPort=core.videoBasePort;
                    if(core.videoSendPort<6)
                    {
                        core.videoSendPort=core.randomInt(15020,16000);
                        if((core.videoSendPort%2)!=0) core.videoSendPort=core.videoSendPort+1;
                    }
                    // When the endpoint's RTP port equals the local port, the local port moves up
                    // by 22 so the two do not share a port.
                    if(core.videoEndpoint!=null && core.videoEndpoint.rtpPort==core.videoLocalPort) core.videoLocalPort=core.videoLocalPort+22;
                    // Final range guard: a port below 6 or above 65530 is redrawn at random, this
                    // time without the even adjustment.
                    if(core.videoSendPort<6 || core.videoSendPort>65530) core.videoSendPort=core.randomInt(15020,16000);
                    if(core.videoEndpoint==null && core.logLevel>3) core.log(3,"WARNING,video ep is null on recording");

                    // Default command template; the upper-case words are placeholders filled by
                    // the replace chains below. Device types 3 and 4 use their own configured
                    // templates when those are set.
                    String ffmpegCmd="FFMPEGPATH VGENERAL VDEVICEALL -c:v VCODEC VCODECPARAMS VPROCESSING VSDP VRTP";
                    if (core.videoDeviceType == 3 && core.ffmpegCmdV4l.length()>0)
                        ffmpegCmd=core.ffmpegCmdV4l;
                    else if (core.videoDeviceType == 4 && core.ffmpegCmdScreen.length()>0)
                        ffmpegCmd=core.ffmpegCmdScreen;

                    // Low-latency ffmpeg options shared by all codecs; -an drops audio, so only
                    // video is sent.
                    String params = "-loglevel LOGLEVEL -fflags nobuffer -flags low_delay -fflags discardcorrupt -flags2 fast -rtbufsize 1000k -max_delay 60 -avioflags direct -y -re -an";
                    String rtpParams = "-payload_type VPAYLOAD rtp://VTARGETADDRESS";
                    String deviceName=core.videoDeviceName;
                    int targetPort=core.videoSendPort;
                    // Height "-2" lets the ffmpeg scale filter keep the aspect ratio with an even
                    // height; a configured maximum height replaces it below.
                    String heightStr="-2";
                    String codecName="h264";
                    String codecParams="";
                    String h264extra="";
                    String targetip;

                    // using video endpoint
                    if(core.videoMode==3 && core.videoSubMode==0 && core.videoEndpoint!=null)
                    {
                        String sendAddress = core.videoEndpoint.getVideoSendAddress();
                        targetip=core.hostOf(sendAddress);
                        targetPort=core.portOf(sendAddress,targetPort);
                    }
                    else
                        targetip=core.videoTargetIp;

                    String encodingName = core.videoEndpoint!=null ? core.videoEndpoint.sdp.getEncodingName(payloadType) : "";
                    // Has ffmpeg write the stream's SDP to video_rec.sdp in the work directory;
                    // the stream preview (videoType 6) reads that file later.
                    String sdpArgs="-f rtp -sdp_file \"" + core.workDir + core.pathSep + "video_rec.sdp" + "\"";

                    String inputArgs;
                    // A test input replaces the capture device: the value "true" uses movie.mkv,
                    // any other value is used as the input path.
                    if (core.testVideoInput.length()>0)
                    {
                        if (core.testVideoInput.equalsIgnoreCase("true"))
                            inputArgs="-i movie.mkv";
                        else
                            inputArgs="-i " + core.testVideoInput;
                    }
                    else
                        inputArgs = "-f VDEVICETYPE VDEVICEINPUT";

                    // A gopSize of 0 or more adds -g with that value.
                    if(core.gopSize > -1)
                    {
                        if(core.gopSize<0)
                            params += " -g 60";
                        else
                            params += " -g " + AppConstants.intToStr(core.gopSize);
                    }

                    // The codec id picks the encoder name and its option template; an id not
                    // listed keeps h264 with empty options.
                    if(codec==-1020) //h264
                    {
                        codecName="h264";
                        codecParams = "-profile:v H264_PROFILE -pix_fmt H264_PIXELFORMAT -level:v H264_LEVELH264_EXTRA -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                        // Packetization mode 0 from the SDP, with 1 as the default when it cannot
                        // be parsed, prepends -rtpflags h264_mode0 to the RTP output.
                        if(AppConstants.parseIntDefault(core.getPacketizationMode(core.videoEndpoint,payloadType),1)==0)
                            rtpParams = "-rtpflags h264_mode0 " + rtpParams;
                    }
                    else if(codec==-1029) //H265/HEVC
                    {
                        codecName="libx265";
                        codecParams = "-profile:v main -crf VCRF -maxrate VBANDWIDTHk -bufsize VBUFFSIZEk -tune zerolatency";
                    }
                    else if(codec==-1025) //VP8
                    {
                        codecName="vp8";
                        codecParams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if(codec==-1028) //VP9
                    {
                        codecName="vp9";
                        codecParams = "-crf VCRF -b:v VBANDWIDTHk";
                    }
                    else if(codec==-1022) //H263
                    {
                        codecName="h263";
                        codecParams = "";
                    }
                    else if(codec==-1023) //H261
                    {
                        codecName="h261";
                        codecParams = "";
                    }
                    else if(codec==-1024) //theora
                    {
                        codecName="theora";
                        codecParams = "";
                    }
                    else if(codec==-1021) //xvid
                    {
                        codecName="libxvid";
                        codecParams = "-qscale:v VQSCALE";
                    }
                    else if(codec==-1027) //mpeg2
                    {
                        codecName="mpeg2video";
                        codecParams = "-qscale:v VQSCALE";
                    }

                    // encoding parameters by quality level
                    int lvl=core.getVideoQuality(core.videoEndpoint);
                    String h264prof;
                    String pixelfmt;
                    String h264level;
                    int framerate;
                    int crfValue;
                    int fwidth;
                    int qscale;
                    int fheight;
                    int bandwidth;
                    if(lvl>=1 && lvl!=7 && lvl!=8 && lvl!=9)
                    {
                        if(lvl<=2)
                        {
                            h264prof="baseline"; pixelfmt="yuv420p"; h264level="1.1";
                            framerate=5; crfValue=40; fwidth=176; qscale=20; fheight=144; bandwidth=192;
                        }
                        else if(lvl<=4)
                        {
                            h264prof="baseline"; pixelfmt="yuv420p"; h264level="1.2";
                            framerate=10; crfValue=38; fwidth=320; qscale=18; fheight=240; bandwidth=192;
                        }
                        else if(lvl<9)
                        {
                            h264prof="baseline"; pixelfmt="yuv420p"; h264level="2.2";
                            framerate=18; crfValue=35; fwidth=640; qscale=16; fheight=480; bandwidth=800;
                        }
                        else if(lvl<=10)
                        {
                            h264prof="high"; pixelfmt="yuv420p"; h264level="4.2";
                            framerate=25; crfValue=24; fwidth=1600; qscale=10; fheight=1200; bandwidth=3000;
                        }
                        else if(lvl<=12)
                        {
                            h264prof="high"; pixelfmt="yuv420p"; h264level="4.2";
                            framerate=30; crfValue=22; fwidth=1920; qscale=8; fheight=1080; bandwidth=5000;
                        }
                        else if(lvl<=17)
                        {
                            h264prof="high"; pixelfmt="yuv420p"; h264level="5.1";
                            framerate=30; crfValue=20; fwidth=2560; qscale=6; fheight=1440; bandwidth=8000;
                        }
                        else
                        {
                            h264prof="high"; pixelfmt="yuv420p"; h264level="6.2";
                            framerate=30; crfValue=18; fwidth=3840; qscale=4; fheight=2160; bandwidth=11000;
                        }
                    }
                    else
                    {
                        h264prof="high"; pixelfmt="yuv420p"; h264level="4.1";
                        framerate=24; crfValue=28; fwidth=1280; qscale=14; fheight=720; bandwidth=2000;
                    }

                    // For H.264 the profile-level-id from the SDP overrides the table, and
                    // explicit h264Profile, h264PixelFormat and h264Level settings override both.
                    if(codec==-1020)
                    {
                        String profileLevelId = core.getProfileLevelId(core.videoEndpoint,payloadType,false);
                        if(core.parseProfileLevelId(profileLevelId))
                        {
                            h264prof=core.parsedH264Profile;
                            pixelfmt=core.parsedH264PixelFormat;
                            h264level=core.parsedH264Level;
                            h264extra=core.parsedH264Extra;
                        }
                        if(core.h264Profile.length() > 0) h264prof = core.h264Profile;
                        if(core.h264PixelFormat.length() > 0) pixelfmt = core.h264PixelFormat;
                        if(core.h264Level.length() > 0) h264level = core.h264Level;
                    }

                    // Caps bandwidth and frame rate by the endpoint's limits when those are
                    // smaller: a table rate of 2000 with a limit of 1500 becomes 1500, giving a
                    // buffer size of 3000 below. A frame rate limit under 3 is ignored.
                    int maxBandwidth=core.getBandwidth(core.videoEndpoint,payloadType);
                    if(maxBandwidth>0 && maxBandwidth<bandwidth) bandwidth=maxBandwidth;
                    int maxFramerate=core.getFramerate(core.videoEndpoint,payloadType);
                    if(maxFramerate>=3 && maxFramerate<framerate) framerate=maxFramerate;
                    // A configured maximum width replaces the table width; a maximum height
                    // switches the scale height to the smaller of that height and the input
                    // height.
                    if(core.maxVideoWidth>0) fwidth=core.maxVideoWidth;
                    if(core.maxVideoHeight>0)
                    {
                        heightStr="'min(VHEIGH,ih)'";
                        fheight=core.maxVideoHeight;
                    }

                    String ffLogLevel;
                    // Maps the app log level to ffmpeg's: above 10 debug, 9-10 verbose, 6-8 info,
                    // 4-5 warning, 2-3 error, otherwise quiet.
                    if (core.logLevel>10)  ffLogLevel = "debug"; else if(core.logLevel>8)  ffLogLevel = "verbose";
                    else if(core.logLevel>5)  ffLogLevel = "info"; else if(core.logLevel>3)  ffLogLevel = "warning";
                    else if(core.logLevel>1)  ffLogLevel = "error"; else  ffLogLevel = "quiet";

                    String devtype;
                    String devinput;
                    // Screen capture (type 4) uses x11grab with a fixed display and offset; an
                    // empty or "default" device name uses /dev/video0; any other name is passed as
                    // the video device.
                    if(core.videoDeviceType==4)
                    {
                        devtype = "x11grab";
                        deviceName = ":0.0+100,200";
                        devinput = "-i video=\"VDEVICENAME\"";
                    }
                    else if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default"))
                    {
                        devinput = "-i /dev/video0";
                        devtype = "dshow";
                    }
                    else
                    {
                        devtype = "dshow";
                        devinput = "-i video=\"VDEVICENAME\"";
                    }

                    // Buffer size is twice the final bandwidth, so 800 gives 1600.
                    int bufsize=bandwidth*2;

                    // Replacement order matters: VDEVICEALL brings in text holding VDEVICETYPE and
                    // VDEVICEINPUT, which in turn hold VDEVICENAME, so those come after it;
                    // VCODECPARAMS is replaced before VCODEC, whose text is its prefix and would
                    // otherwise break it.
                    ffmpegCmd = ffmpegCmd.replace("FFMPEGPATH", core.getFfmpegPath(true,false)).replace("VGENERAL", params)
                            .replace("VDEVICEALL", inputArgs).replace("VCODECPARAMS", codecParams).replace("VPROCESSING",
                                    "-framerate VFPS -r VFPS -vf \"scale='min(VWIDTH,iw)':VHEIGHSTR\" -preset ultrafast -max_muxing_queue_size 0 -bufsize 0 -tcp_nodelay 1 -deadline realtime")
                            .replace("VSDP", sdpArgs).replace("VRTP", rtpParams)
                            .replace("VDEVICETYPE", devtype).replace("VDEVICEINPUT", devinput).replace("VDEVICENAME", deviceName).replace("VCODECPARAMS", codecParams);

                    // VTARGETADDRESS gets formatAddress of host and port; VCODEC is safe to
                    // replace here because VCODECPARAMS is already gone.
                    ffmpegCmd = ffmpegCmd.replace("VTARGETADDRESS", core.formatAddress(targetip,targetPort)).replace("VTARGETIP", targetip).replace("VTARGETPORT", AppConstants.intToString(targetPort)).replace("VCODEC", codecName).replace("VPAYLOAD", AppConstants.intToString(payloadType));
                    // VHEIGHSTR is replaced before VHEIGH because VHEIGH is its prefix and also
                    // appears in the 'min(VHEIGH,ih)' text that VHEIGHSTR may bring in; H264_LEVEL
                    // and H264_EXTRA fill the joined "H264_LEVELH264_EXTRA" slot.
                    ffmpegCmd = ffmpegCmd.replace("H264_PROFILE", h264prof).replace("H264_PIXELFORMAT", pixelfmt).replace("H264_LEVEL", h264level).replace("H264_EXTRA", h264extra).replace("VFPS", AppConstants.intToString(framerate)).replace("VCRF", AppConstants.intToString(crfValue)).replace("VQSCALE", AppConstants.intToString(qscale)).replace("VBANDWIDTH", AppConstants.intToString(bandwidth)).replace("VBUFFSIZE", AppConstants.intToString(bufsize)).replace("VWIDTH", AppConstants.intToString(fwidth)).replace("VHEIGHSTR", heightStr).replace("VHEIGH", AppConstants.intToString(fheight)).replace("LOGLEVEL", ffLogLevel);

                    core.log(5,"EVENT,ffmpeg video cmd: "+ffmpegCmd);

                    // A line of 0 or less falls back to the endpoint's line; intArg1 itself stays
                    // unchanged for the reader tasks.
                    int line=intArg1;
                    if(core.videoEndpoint!=null)
                    {
                        if(line<1)
                            line=core.videoEndpoint.line;
                        core.log(5,"EVENT,video endpoint is line: "+AppConstants.intToString(line)+" call-id: "+core.videoEndpoint.callId);
                    }
                    else
                        core.log(5,"EVENT,video endpoint is null" );

                    // Announces the recording to listeners with code 242. The device field reports
                    // 3 for any type other than 3 or 4, and both the applied and the endpoint's
                    // bandwidth and frame rate are included, so a capped 1500 appears next to its
                    // limit.
                    String message = "VIDEO,START," + AppConstants.intToString((core.videoDeviceType!=3 && core.videoDeviceType!=4 ?3:core.videoDeviceType)) + "," + AppConstants.intToString(line) + "," +  core.videoSessionTag + "," + targetip + "," + AppConstants.intToString(targetPort) + "," + core.codecName(codec) + "," + AppConstants.intToString(payloadType) + "," + AppConstants.intToString(lvl) + "," + AppConstants.intToString(bandwidth) + "," + AppConstants.intToString(core.getBandwidth(core.videoEndpoint,payloadType)) + "," + AppConstants.intToString(framerate) + ","+ AppConstants.intToString(core.getFramerate(core.videoEndpoint,payloadType)) + "," + AppConstants.intToString(fwidth) + "," + AppConstants.intToString(fheight) + "," + core.getProfileLevelId(core.videoEndpoint,payloadType,false) + "," + h264prof + "," + pixelfmt + "," + h264level + "," + core.getPacketizationMode(core.videoEndpoint,payloadType) + ",";
                    String fmtp = core.getFmtp(core.videoEndpoint,payloadType);
                    // An fmtp of exactly "in-band-parameter-sets=1" is sent as an empty field.
                    message += (fmtp.equals("in-band-parameter-sets=1")?"":fmtp) + ",";
                    // The endpoint's video parameter fields are sent only with sub-mode below 1;
                    // otherwise three empty fields keep the field count fixed.
                    if(core.videoEndpoint!=null && core.videoSubMode < 1)
                        message+=core.videoEndpoint.remoteVideoParams + "," + core.videoEndpoint.localVideoParams + "," + core.videoEndpoint.sdp.mediaInfo + ",";
                    else
                        message+=",,,";
                    message+=deviceName + "," + encodingName;

                    core.sendToListeners(message, 242);

                    // Outside mode 3, or in sub-mode 1, the first video call is remembered in the
                    // "wasvideocall" setting; -1 means not yet loaded, so the setting is read once
                    // and written only while the value is below 1.
                    if(core.videoMode!=3 || core.videoSubMode==1)
                    {
                        if(core.wasVideoCall<1)
                        {
                            if(core.wasVideoCall<0)
                                core.wasVideoCall = core.getIntSetting("wasvideocall", -1);
                            if(core.wasVideoCall<1)
                            {
                                core.wasVideoCall = 1;
                                core.setIntSetting("wasvideocall", 1);
                            }
                        }
                    }

                    // Video mode 3 leaves capture to an external module: recording is flagged
                    // active but no process is started.
                    if(core.videoMode==3)
                    {
                        core.recordingActive=true;
                        core.log(5,"EVENT,suppressing ffmpeg recording. handled from external module");
                        break;
                    }

                    // splitCommand turns the finished command string into the argument array for
                    // exec.
                    String[] args=core.splitCommand(ffmpegCmd);
                    core.ffmpegProcess = Runtime.getRuntime().exec(args);
                    // A live process records the endpoint it serves and state 4; the stdout and
                    // stderr reader tasks start only at log level 5 or above.
                    if (core.isProcessAlive(core.ffmpegProcess))
                    {
                        core.recordingEndpoint=core.videoEndpoint;
                        core.ffmpegState=4;
                        core.recordingActive=true;
                        if(core.logLevel>=5)
                        {
                            core.log(5,"EVENT,ffmpeg video recording started");
                            new AsyncTaskWorker(core,MATASK_FFMPEG_STDOUT,intArg1);
                            new AsyncTaskWorker(core,MATASK_FFMPEG_STDERR,intArg1);
                        }
                    }
                    else
                    {
                        // A process that is not alive right after exec is destroyed and cleared,
                        // and state 2 marks the failed start.
                        if (core.ffmpegProcess != null)
                        {
                            try {core.ffmpegProcess.destroy(); } catch (Throwable e) { }
                            core.ffmpegProcess = null;
                        }
                        core.ffmpegState=2;
                        if(core.logLevel>=2) core.log(2, "WARNING,ffmpeg failed to start video record");
                    }
                    break;
                }
                case MATASK_START_FFPLAY:
                {
                    if (core.videoEndpoint==null && core.logLevel>3) core.log(3, "EVENT,video ep is null on playback");
                    // A line of 0 or less takes the endpoint's line, and this updated intArg1 is
                    // what the reader tasks receive.
                    if(intArg1<1) if(core.videoEndpoint!=null) intArg1=core.videoEndpoint.line;
                    if(core.logLevel>=5) core.log(5,"EVENT,start ffplay on line: "+AppConstants.intToStr(intArg1) + " type: "+core.videoTypeName(videoType));

                    // The old process and streams of the same window are torn down first; state 1
                    // is set before that, so stdout readers ending during the teardown see a state
                    // other than 4 and start no stop task.
                    if (videoType==5)
                    {
                        core.previewState=1; //before goes off streams
                        if (core.previewOut != null)
                        {
                            try {core.previewOut.close(); } catch (Throwable e) { }
                            core.previewOut = null;
                        }
                        if (core.previewErr != null)
                        {
                            try {core.previewErr.close(); } catch (Throwable e) { }
                            core.previewErr = null;
                        }
                        if (core.previewProcess != null)
                        {
                            try {if(core.isProcessAlive(core.previewProcess)) core.destroyProcess(core.previewProcess,true);} catch (Throwable e) { }
                            core.previewProcess = null;
                        }
                    }
                    else if (videoType==6)
                    {
                        core.streamPreviewState=1; //before goes off streams
                        if (core.streamPreviewOut != null)
                        {
                            try {core.streamPreviewOut.close(); } catch (Throwable e) { }
                            core.streamPreviewOut = null;
                        }
                        if (core.streamPreviewErr != null)
                        {
                            try {core.streamPreviewErr.close(); } catch (Throwable e) { }
                            core.streamPreviewErr = null;
                        }
                        if (core.streamPreviewProcess != null)
                        {
                            try {if(core.isProcessAlive(core.streamPreviewProcess)) core.destroyProcess(core.streamPreviewProcess,true);} catch (Throwable e) { }
                            core.streamPreviewProcess = null;
                        }
                    }
                    else
                    {
                        core.playState=1; //before goes off streams
                        if (core.playOut != null)
                        {
                            try {core.playOut.close(); } catch (Throwable e) { }
                            core.playOut = null;
                        }
                        if (core.playErr != null)
                        {
                            try {core.playErr.close(); } catch (Throwable e) { }
                            core.playErr = null;
                        }
                        if (core.playProcess != null)
                        {
                            try {if(core.isProcessAlive(core.playProcess)) core.destroyProcess(core.playProcess,true);} catch (Throwable e) { }
                            core.playProcess = null;
                        }
                    }

                    // Remote play receives on the configured target IP and receive port unless the
                    // mode 3 rule below applies.
                    String receiveHost = core.videoTargetIp;
                    int receivePort = core.videoReceivePort;
                    // The endpoint receive address is used only for remote play (videoType below 5)
                    // in video mode 3 with sub-mode 0.
                    if(core.videoMode==3 && core.videoSubMode==0 && core.videoEndpoint!=null && videoType <5)
                    {
                        String receiveAddress = core.videoEndpoint.getVideoReceiveAddress();
                        receiveHost = core.hostOf(receiveAddress);
                        receivePort = core.portOf(receiveAddress, receivePort);
                    }

                    String deviceName=core.videoDeviceName;
                    String ffLogLevel;
                    if (core.logLevel>10)  ffLogLevel = "debug"; else if(core.logLevel>8)  ffLogLevel = "verbose";
                    else if(core.logLevel>5)  ffLogLevel = "info"; else if(core.logLevel>3)  ffLogLevel = "warning";
                    else if(core.logLevel>1)  ffLogLevel = "error"; else  ffLogLevel = "quiet";

                    String ffplayCmd;
                    if (videoType==5)
                    {
                        // local camera preview
                        String devinput = "-i video=\"VDEVICENAME\"";
                        // Empty or "default" device names use /dev/video0; VDEVICETYPE is replaced
                        // with nothing, leaving only the input option.
                        if (deviceName.length() < 1 || deviceName.equalsIgnoreCase("default"))
                            devinput = "-i /dev/video0";

                        // The configured preview title wins over the default; the chosen title is
                        // saved in core and later inserted as one argument in place of
                        // WINDOWTITLE.
                        String title = core.getAppTitle()+" -Local video preview direct";
                        if (core.previewTitleSetting.length()>0) title=core.previewTitleSetting;
                        core.previewTitle = title;
                        String template = "FFPLAYPATH VDEVICEALL -loglevel LOGLEVEL -flags low_delay -vf setpts=0 -deadline realtime -fflags nobuffer -flags2 fast -max_delay "+ AppConstants.intToStr(1000000) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 EXTRAPARAMS-hide_banner -window_title WINDOWTITLE -an -preset ultrafast -tune zerolatency";
                        // A configured preview command replaces the template; with a test input,
                        // VDEVICEALL becomes -i movie.mkv or -i plus the given path.
                        ffplayCmd = (core.previewCmd.length() > 0 ? core.previewCmd : template)
                                .replace("VDEVICEALL",(core.testVideoInput.length()>0?((core.testVideoInput.equalsIgnoreCase("true"))?"-i movie.mkv":"-i " + core.testVideoInput):"VDEVICETYPEVDEVICEINPUT"))
                                .replace("VDEVICETYPE", "").replace("VDEVICEINPUT", devinput).replace("VDEVICENAME", deviceName);
                    }
                    else if (videoType==6)
                    {
                        // preview of the recorded stream
                        String sdpfile = core.workDir + core.pathSep + "video_rec.sdp";
                        // The stream preview needs the SDP written by the recording for the
                        // current endpoint; if the recording serves another endpoint or the file
                        // is absent, it polls up to 30 times at 100 ms and waits one more second
                        // if the file is still missing, about 4 s at most.
                        if(core.recordingEndpoint != core.videoEndpoint || !core.fileExists(sdpfile))
                        {
                            if(core.logLevel>=9)
                            {
                                if(core.recordingEndpoint != core.videoEndpoint) core.log(9, "EVENT,wait for ffmpeg process A");
                                if(!core.fileExists(sdpfile)) core.log(9, "EVENT,wait for ffmpeg process B");
                            }

                            for (int counter =0;counter< 30; counter++)
                            {
                                waitWhileRunning(100);
                                if(core.recordingEndpoint == core.videoEndpoint && core.fileExists(sdpfile)) break;
                            }
                            if(!core.fileExists(sdpfile)) waitWhileRunning(1000);
                            if(core.logLevel>=9) core.log(9, "EVENT,wait for ffmpeg process finished");
                        }

                        // Falls back to video_rec.sdp in the current directory; fewer than 10
                        // characters counts as no SDP and ends the task.
                        String videosdp = "";
                        if(core.fileExists(sdpfile))
                            videosdp = core.readTextFile(sdpfile, false);
                        else if(core.fileExists("video_rec.sdp"))
                            videosdp = core.readTextFile("video_rec.sdp", false);
                        if(videosdp.length()<10)
                        {
                            if(core.logLevel>=5) core.log(5,"WARNING,ffplay preview stream failed because no sdp found: "+sdpfile);
                            break;
                        }

                        // The preview port is chosen once and then kept: send port minus 20, or
                        // random from 13020 to 14020, made even, then moved down by 22 when it
                        // meets the reserved, local, RTP or RTCP port. Example: send port 15438
                        // gives 15418.
                        if(core.previewPort < 6)
                        {
                            core.previewPort = core.videoSendPort-20;
                            if(core.previewPort < 6) core.previewPort = core.randomInt(13020, 14020);
                            if ((core.previewPort % 2) != 0) core.previewPort = core.previewPort+1;
                            if(core.reservedPort == core.previewPort || core.videoLocalPort == core.previewPort) core.previewPort-=22;
                            if(core.videoEndpoint != null && (core.videoEndpoint.rtpPort==core.previewPort || core.videoEndpoint.rtcpPort==core.previewPort)) core.previewPort-=22;
                            if(core.previewPort < 6 || core.previewPort > 65530) core.previewPort = core.randomInt(13020, 14020);
                        }

                        // replace media port and address
                        videosdp = core.replaceBetween(videosdp, "\nm=video " , " RTP", AppConstants.intToStr(core.previewPort));
                        // The port in the m=video line and the address in the c=IN IP4 line are
                        // replaced, so the copied SDP points ffplay at the preview port and target
                        // IP.
                        videosdp = core.replaceBetween(videosdp, "\nc=IN IP4 " , "\r", core.videoTargetIp);

                        String previewSdpFile = core.workDir + core.pathSep + "video_preview.sdp";
                        // The rewritten SDP is saved as video_preview.sdp; if that file does not
                        // appear, the preview is abandoned.
                        core.saveTextFile(videosdp,previewSdpFile);
                        if(!core.fileExists(previewSdpFile))
                        {
                            core.log(5,"WARNING,ffplay preview stream failed because no sdp2 found: "+previewSdpFile);
                            break;
                        }

                        String title = core.getAppTitle()+" -Local video preview stream";
                        if (core.streamPreviewTitleSetting.length()>0) title = core.streamPreviewTitleSetting;
                        core.streamPreviewTitle = title;

                        String template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "+ AppConstants.intToStr(1000000) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title WINDOWTITLE -an -preset ultrafast -tune zerolatency -reorder_queue_size " + AppConstants.intToText(40)  + " -protocol_whitelist file,rtp,udp -i SDPFILE";
                        ffplayCmd  = (core.streamPreviewCmd.length() > 0 ? core.streamPreviewCmd : template).replace("SDPFILE",previewSdpFile);
                        // deviceName "rtp" only appears in the listener message.
                        deviceName = "rtp";
                    }
                    else
                    {
                        // remote video
                        deviceName = "rtp";
                        // Remote play reads the SDP named by sdpFileName; if it is missing,
                        // prepareSdp is asked once to create it before giving up.
                        String sdpfile = core.workDir + core.pathSep + core.sdpFileName;
                        if(sdpfile.length()<2 || !core.fileExists(sdpfile))
                        {
                            core.prepareSdp(null, "play_selfcamera");
                            sdpfile = core.workDir + core.pathSep + core.sdpFileName;
                            if(sdpfile.length()<2 || !core.fileExists(sdpfile))
                            {
                                core.log(5,"WARNING,ffplay failed because no sdp found");
                                break;
                            }
                        }

                        // Title: app title plus " -Remote video", with " from: " and the remote
                        // name when known; a configured title replaces all of it.
                        String title = core.getAppTitle() + " -Remote video";
                        if (core.remoteName.length()>0) title = title + " from: " + core.remoteName;
                        if (core.playTitleSetting.length()>0) title = core.playTitleSetting;
                        core.playTitle = title;

                        String template = "FFPLAYPATH -vf setpts=0 -loglevel LOGLEVEL -deadline realtime -fflags nobuffer -flags low_delay -flags2 fast -rtbufsize 1000k -max_delay "+ AppConstants.intToStr(1000000) + " -bufsize 0 -framedrop -fflags discardcorrupt -avioflags direct -probesize 32 -sync ext -analyzeduration 0 -noinfbuf EXTRAPARAMS-hide_banner -window_title WINDOWTITLE -an -preset ultrafast -tune zerolatency -reorder_queue_size " + AppConstants.intToText(40)  + " -protocol_whitelist file,rtp,udp -i SDPFILE";
                        ffplayCmd = (core.playCmd.length() > 0 ? core.playCmd : template).replace("SDPFILE", sdpfile);
                    }

                    // window placement
                    String windowParams="";
                    // windowBorder 0 asks ffplay for a borderless window.
                    if(core.windowBorder==0)
                    {
                        windowParams += "-noborder ";
                    }

                    int playLeft=core.playLeft;
                    int playTop=core.playTop;
                    int width;
                    int height;
                    int xpos;
                    int ypos;
                    // Previews use preview geometry, with -1 meaning 480 by 360; remote play uses
                    // the play geometry as configured.
                    if(videoType>=5)
                    {
                        width=core.previewWidth;
                        height=core.previewHeight;
                        if (width==-1) width=480;
                        if (height==-1) height=360;
                        xpos=core.previewLeft;
                        ypos=core.previewTop;
                    }
                    else
                    {
                        width=core.playWidth;
                        height=core.playHeight;
                        xpos=playLeft;
                        ypos=playTop;
                    }
                    // On a nonzero display type, when playLeft and previewLeft are both -1 a
                    // preview goes to x 1 and the remote window to x 482, just right of a 480-wide
                    // preview; y 28 is used only when all four positions are -1.
                    if(core.displayType != 0)
                    {
                        if(playLeft==-1 && core.previewLeft==-1)
                            xpos = videoType>=5 ? 1 : 482;
                        if(playTop==-1 && core.previewTop==-1 && playLeft==-1 && core.previewLeft==-1)
                            ypos=28;
                    }
                    // Only positive values are emitted. Example: a preview with all positions -1
                    // and displayType 1 gives "-x 480 -y 360 -left 1 -top 28 ", whose trailing
                    // space separates it from the -hide_banner that follows EXTRAPARAMS.
                    if(width>0) { windowParams+=("-x " + AppConstants.intToStr(width) + " "); } //width
                    if(height>0) { windowParams+=("-y " + AppConstants.intToStr(height) + " "); } //height
                    if(xpos>0) { windowParams+=("-left " + AppConstants.intToStr(xpos) + " "); }
                    if(ypos>0) { windowParams+=("-top " + AppConstants.intToStr(ypos) + " "); }

                    // An empty windowParams turns "EXTRAPARAMS-hide_banner" into "-hide_banner".
                    ffplayCmd = ffplayCmd.replace("EXTRAPARAMS",windowParams);
                    ffplayCmd = ffplayCmd.replace("LOGLEVEL",ffLogLevel);
                    ffplayCmd = ffplayCmd.replace("FFPLAYPATH",core.getFfmpegPath(false,false));

                    if(core.logLevel>=5) core.log(5,"EVENT,ffplay video cmd: "+ffplayCmd);

                    // Codec data for the listener message; H.264 values come from the SDP
                    // profile-level-id and explicit settings, with main, yuv420p and level 4.1 as
                    // defaults.
                    int payloadType=core.codecPayload(core.receiveCodec);
                    int codec=core.codecId(core.receiveCodec);
                    int lvl=core.getVideoQuality(core.videoEndpoint);
                    String h264prof;
                    String pixelfmt;
                    String h264level="4.1";

                    if(codec == -1020) //h264
                    {
                        String profileLevelId = core.getProfileLevelId(core.videoEndpoint,payloadType,false);
                        if(core.parseProfileLevelId(profileLevelId))
                        {
                            h264prof=core.parsedH264Profile;
                            pixelfmt=core.parsedH264PixelFormat;
                            h264level=core.parsedH264Level;
                        }
                        else
                        {
                            h264prof="main";
                            pixelfmt="yuv420p";
                        }

                        if(core.h264Profile.length() > 0) h264prof = core.h264Profile;
                        if(core.h264PixelFormat.length() > 0) pixelfmt = core.h264PixelFormat;
                        if(core.h264Level.length() > 0) h264level = core.h264Level;
                    }
                    else
                    {
                        h264prof="main";
                        pixelfmt="yuv420p";
                    }

                    String encodingName = core.videoEndpoint != null ? core.videoEndpoint.sdp.getEncodingName(payloadType) : "";

                    int endpointLine= -1;
                    if (core.videoEndpoint != null) endpointLine= core.videoEndpoint.line;

                    // Remote play types below 5 are reported and tracked as type 2 from here on.
                    if(videoType<5) videoType=2;

                    String message = "VIDEO,START," + AppConstants.intToString(videoType) + "," + AppConstants.intToString(endpointLine) + "," + core.videoSessionTag + "," + receiveHost + "," + AppConstants.intToString(receivePort) + "," + core.codecName(codec) + "," + AppConstants.intToString(payloadType) + "," + AppConstants.intToString(lvl) + "," + AppConstants.intToString(core.getBandwidth(core.videoEndpoint,payloadType)) + ",," + AppConstants.intToString(core.getFramerate(core.videoEndpoint,payloadType)) + ",," + AppConstants.intToString(width) + "," + AppConstants.intToString(height) + "," + core.getProfileLevelId(core.videoEndpoint,payloadType,false) + "," + h264prof + "," + pixelfmt + "," + h264level + "," + core.getPacketizationMode(core.videoEndpoint,payloadType) + ",";
                    String fmtp = core.getFmtp(core.videoEndpoint,payloadType);
                    message += (fmtp.equals("in-band-parameter-sets=1")?"":fmtp) + ",";
                    if(core.videoEndpoint!=null && core.videoSubMode < 1)
                        message+=core.videoEndpoint.remoteVideoParams+","+core.videoEndpoint.localVideoParams+","+core.videoEndpoint.sdp.mediaInfo+",";
                    else
                        message+=",,,";
                    message+=deviceName + "," + encodingName + ",";
                    // Only remote play is announced to listeners, with code 243; previews send no
                    // start message.
                    if(videoType<5)
                        core.sendToListeners(message, 243);

                    // In video mode 3 an external module plays the stream, so only the active flag
                    // is set.
                    if(core.videoMode!=3)
                    {
                        if(core.logLevel>=7) core.log(7,"EVENT,ffplay process starting...");

                        String[] args=core.splitCommand(ffplayCmd);
                        // The window title (it may hold the caller's name) goes in as one argument
                        // of its own, never split or parsed into further options.
                        for (int i=0; i<args.length; i++)
                            if (args[i].equals("WINDOWTITLE")) args[i] = videoType==5 ? core.previewTitle : videoType==6 ? core.streamPreviewTitle : core.playTitle;
                        Process proc = Runtime.getRuntime().exec(args);
                        // A process that is not alive right after exec sets the window's state to
                        // 2 and is destroyed.
                        if (!core.isProcessAlive(proc))
                        {
                            if(core.logLevel>=2) core.log(2, "WARNING,ffplay failed to start video play. type: "+core.videoTypeName(videoType));
                            if (videoType==5)
                                core.previewState=2;
                            else if (videoType==6)
                                core.streamPreviewState=2;
                            else
                                core.playState=2;
                            if (proc != null)
                            {
                                try {proc.destroy(); } catch (Throwable e) { }
                            }
                            break;
                        }

                        if(core.logLevel>=5) core.log(5,"EVENT,ffplay video playback started. type: "+core.videoTypeName(videoType));
                        // State 4 together with the stored process is what the stdout reader
                        // checks before starting a stop when output ends.
                        if (videoType==5)
                        {
                            core.previewState=4;
                            core.previewProcess=proc;
                            core.previewActive = true;
                        }
                        else if (videoType==6)
                        {
                            core.streamPreviewState=4;
                            core.streamPreviewProcess=proc;
                            core.streamPreviewActive = true;
                        }
                        else
                        {
                            core.playState=4;
                            core.playProcess=proc;
                            core.playActive = true;
                        }

                        // ffLogLevel is "quiet" exactly when logLevel is 1 or less, so this
                        // condition equals logLevel>1. Reader tasks are started for every other
                        // level.
                        if(!(core.logLevel<=1 && ffLogLevel.equalsIgnoreCase("quiet")))
                        {
                            new AsyncTaskWorker(core,MATASK_FFPLAY_STDOUT,intArg1, videoType);
                            new AsyncTaskWorker(core, MATASK_FFPLAY_STDERR,intArg1, videoType);
                        }
                    }
                    else
                    {
                        if (videoType==5)
                            core.previewActive = true;
                        else if (videoType==6)
                            core.streamPreviewActive = true;
                        else
                            core.playActive = true;

                        if(core.logLevel>=5) core.log(5,"EVENT,suppressing ffplay playback type "+core.videoTypeName(videoType)+". handled from external module");
                    }
                    break;
                }
                case MATASK_STOP_FFMPEG:
                {
                    // State 1 and the cleared quit flag are set before any wait, so stdout readers
                    // ending now do not start a second stop.
                    core.ffmpegState=1;
                    core.ffmpegQuitSent=false;
                    core.recordingActive=false;
                    // Listeners get VIDEO,STOP with code 244; the device field uses the same
                    // 3-or-4 rule as the start message.
                    String message = "VIDEO,STOP," + AppConstants.intToString((core.videoDeviceType!=3 && core.videoDeviceType!=4 ?3:core.videoDeviceType)) + "," + AppConstants.intToString(intArg1) + "," +  core.videoSessionTag + ",";
                    core.sendToListeners(message, 244);
                    // The handle is copied before the field is cleared below, so the final stop
                    // can still reach the process.
                    Process qproc=core.ffmpegProcess;
                    // In video mode 3 there is no local process; the stop is only announced.
                    if(core.videoMode==3)
                    {
                        if(core.logLevel>=5) core.log(5,"EVENT,video recording stop on line: "+AppConstants.intToStr(intArg1));
                        break;
                    }
                    if(core.logLevel>=5 && qproc!=null) core.log(5,"EVENT,ffmpeg video recording stop on line: "+AppConstants.intToStr(intArg1));
                    if (core.isProcessAlive(core.ffmpegProcess))
                    {
                        try
                        {
                            // A STOP_FFMPEG2 task starts first as a parallel fallback that waits
                            // and then stops whatever process and readers core still holds.
                            new AsyncTaskWorker(core,MATASK_STOP_FFMPEG2);
                            BufferedWriter quitWriter = new BufferedWriter(new OutputStreamWriter(core.ffmpegProcess.getOutputStream()));
                            // Sends "q", which ffmpeg reads on stdin as a quit request, then ESC
                            // (27) and Ctrl-C (3), flushing after each write so each reaches the
                            // process.
                            quitWriter.write("q");
                            core.ffmpegQuitSent=true;
                            if(core.logLevel>=9) core.log(9,"EVENT,video recording quite on line: "+AppConstants.intToStr(intArg1)+" type: " + AppConstants.intToStr(videoType));
                            quitWriter.flush(); quitWriter.write(27); quitWriter.flush(); quitWriter.write(3); quitWriter.flush(); quitWriter.close();
                            // The process field is cleared once the quit keys are written, but
                            // qproc keeps the handle. stopProcess further down runs on qproc while
                            // it is still alive.
                            core.ffmpegProcess=null;
                        }
                        catch (Throwable e) {
                        }
                    }

                    // Readers are detached from core and closed on separate worker threads, so a
                    // close that blocks does not hold up this stop.
                    BufferedReader reader=core.ffmpegOut;
                    core.ffmpegOut=null;
                    if (reader != null) new AsyncTaskWorker(core,reader);
                    reader=core.ffmpegErr;
                    core.ffmpegErr=null;
                    if (reader != null) new AsyncTaskWorker(core,reader);

                    // State 0 is set before the wait; after a quit was sent ffmpeg gets 2 s to
                    // exit before stopProcess runs with ffmpegStopTimeout.
                    core.ffmpegState=0;
                    if (qproc!=null)
                    {
                        try
                        {
                            if(core.ffmpegQuitSent) waitWhileRunning(2000);
                            if (core.isProcessAlive(qproc))
                            {
                                core.stopProcess(qproc,core.ffmpegStopTimeout);
                                if(core.logLevel>=9) core.log(9,"EVENT,ffmpeg video recording stopped");
                            }
                        }catch (Throwable e) {
                        }
                    }
                    break;
                }
                case MATASK_STOP_FFMPEG2:
                {
                    // Runs alongside STOP_FFMPEG: waits 0.7 s, 1.2 s more when a quit was sent,
                    // then takes whatever process and readers core still holds. When STOP_FFMPEG
                    // has already cleared ffmpegProcess there is no process to stop here.
                    if(core.logLevel>=5 && core.ffmpegProcess!=null) core.log(5,"EVENT,ffmpeg video recording stop2");
                    waitWhileRunning(700);
                    if(core.ffmpegQuitSent) waitWhileRunning(1200);
                    BufferedReader outReader=core.ffmpegOut;
                    core.ffmpegOut=null;
                    BufferedReader errReader=core.ffmpegErr;
                    core.ffmpegErr=null;
                    Process process=core.ffmpegProcess;
                    core.ffmpegProcess=null;
                    core.ffmpegState=0;
                    // A still-running process gets another 1.2 s after a quit before stopProcess.
                    if (process!=null && core.isProcessAlive(process))
                    {
                        try
                        {
                            if(core.ffmpegQuitSent) waitWhileRunning(1200);
                            core.stopProcess(process,core.ffmpegStopTimeout);
                            if(core.logLevel>=9) core.log(9,"EVENT,ffmpeg video recording stopped2");
                        }catch (Throwable e) {
                        }
                    }

                    if (outReader != null)
                    {
                        new AsyncTaskWorker(core,outReader);
                    }
                    if (errReader != null)
                    {
                        new AsyncTaskWorker(core,errReader);
                    }

                    // If no new recording has set ffmpegProcess after one more second, every
                    // process named ffmpeg is killed by name.
                    if(core.ffmpegProcess==null)
                    {
                        waitWhileRunning(1000);
                        if(core.ffmpegProcess==null)
                        {
                            core.killProcesses("ffmpeg");
                        }
                    }
                    break;
                }
                case MATASK_STOP_FFPLAY:
                {
                    // videoType below 1 takes defaultPlayType, and anything other than 2, 5 or 6
                    // becomes 2, so the stop always targets one of the three windows.
                    if(videoType<1) videoType=core.defaultPlayType;
                    if (videoType != 2 && videoType != 5 && videoType != 6) videoType =2;
                    Process process;
                    // State 1, quit flag off and active off are set first, so reader tasks ending
                    // during the stop do not start another one.
                    if (videoType==5)
                    {
                        core.previewState=1;
                        core.previewQuitSent=false;
                        core.previewActive=false;
                        process=core.previewProcess;
                    }
                    else if (videoType==6)
                    {
                        core.streamPreviewState=1;
                        core.streamPreviewQuitSent=false;
                        core.streamPreviewActive=false;
                        process=core.streamPreviewProcess;
                    }
                    else
                    {
                        core.playState=1;
                        core.playQuitSent=false;
                        core.playActive=false;
                        process=core.playProcess;
                    }

                    String message = "VIDEO,STOP," + AppConstants.intToString(videoType) + "," + AppConstants.intToString(intArg1) + "," +  core.videoSessionTag + ",";
                    // The stop message, code 245, is sent for every window type, unlike the start
                    // message.
                    core.sendToListeners(message, 245);

                    if(core.videoMode==3)
                    {
                        if(core.logLevel>=5) core.log(5,"EVENT,video play stop on line: "+AppConstants.intToStr(intArg1) + " type: "+AppConstants.intToStr(videoType));
                        break;
                    }

                    if(core.logLevel>=5 && process!=null) core.log(5,"EVENT,ffplay video play stop on line: "+AppConstants.intToStr(intArg1) + " type: "+AppConstants.intToStr(videoType));
                    if (core.isProcessAlive(process))
                    {
                        try
                        {
                            // STOP_FFPLAY2 starts as a fallback before the quit keys are written.
                            new AsyncTaskWorker(core,MATASK_STOP_FFPLAY2,intArg1, videoType);
                            BufferedWriter quitWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
                            // The same quit sequence as for ffmpeg: "q", ESC and Ctrl-C. The
                            // window's quit flag goes up after "q" and its process field is
                            // cleared afterwards, while the local reference is kept for the final
                            // stop.
                            quitWriter.write("q");
                            if (videoType==5)
                                {core.previewQuitSent=true;}
                            else if (videoType==6)
                                {core.streamPreviewQuitSent=true;}
                            else
                                {core.playQuitSent=true;}
                            if(core.logLevel>=9) core.log(9,"EVENT,video play quite on line: "+AppConstants.intToStr(intArg1)+" type: " + AppConstants.intToStr(videoType));
                            quitWriter.flush(); quitWriter.write(27); quitWriter.flush(); quitWriter.write(3); quitWriter.flush(); quitWriter.close();
                            if (videoType==5)
                                {core.previewProcess=null;}
                            else if (videoType==6)
                                {core.streamPreviewProcess=null;}
                            else
                                {core.playProcess=null;}
                        }catch (Throwable e) {
                        }
                    }
                    else
                    {
                        if(core.logLevel>=9) core.log(9,"EVENT,video play stop on line: "+AppConstants.intToStr(intArg1) + " type: "+AppConstants.intToStr(videoType)+ " but process is not alive anymore");
                    }

                    BufferedReader outReader;
                    BufferedReader errReader;
                    if (videoType==5)
                    {
                        outReader=core.previewOut;
                        core.previewOut=null;
                        errReader=core.previewErr;
                        core.previewErr=null;
                    }
                    else if (videoType==6)
                    {
                        outReader=core.streamPreviewOut;
                        core.streamPreviewOut=null;
                        errReader=core.streamPreviewErr;
                        core.streamPreviewErr=null;
                    }
                    else
                    {
                        outReader=core.playOut;
                        core.playOut=null;
                        errReader=core.playErr;
                        core.playErr=null;
                    }
                    // Readers are closed on their own worker threads before the window state goes
                    // to 0.
                    if (outReader != null) new AsyncTaskWorker(core,outReader);
                    if (errReader != null) new AsyncTaskWorker(core,errReader);

                    if (videoType==5)
                        core.previewState=0;
                    else if (videoType==6)
                        core.streamPreviewState=0;
                    else
                        core.playState=0;

                    // After a quit the flag is reset and ffplay gets 2.5 s to exit before
                    // stopProcess runs with ffplayStopTimeout; then the process field is cleared.
                    if (process!=null)
                    {
                        try
                        {
                            if (videoType==5)
                            {
                                if(core.previewQuitSent) { core.previewQuitSent=false; waitWhileRunning(2500); }
                            }
                            else if (videoType==6)
                            {
                                if(core.streamPreviewQuitSent) { core.streamPreviewQuitSent=false; waitWhileRunning(2500); }
                            }
                            else
                            {
                                if(core.playQuitSent) { core.playQuitSent=false; waitWhileRunning(2500); }
                            }
                            core.stopProcess(process,core.ffplayStopTimeout);
                            if (videoType==5)
                                core.previewProcess=null;
                            else if (videoType==6)
                                core.streamPreviewProcess=null;
                            else
                                core.playProcess=null;
                            if(core.logLevel>=9) core.log(9,"EVENT,video play stopped on line: "+AppConstants.intToStr(intArg1) + " type: "+AppConstants.intToStr(videoType));
                        }catch (Throwable e) {
                        }
                    }
                    break;
                }
                case MATASK_STOP_FFPLAY2:
                {
                    // Fallback pass: waits 1 s, and 3.2 s more if the quit flag is still up, then
                    // takes and clears the process and readers core still holds for this window.
                    waitWhileRunning(1000);

                    Process process;
                    BufferedReader outReader;
                    BufferedReader errReader;
                    if (videoType==5)
                    {
                        if(core.previewQuitSent) waitWhileRunning(3200);
                        process=core.previewProcess;
                        outReader=core.previewOut;
                        errReader=core.previewErr;
                        core.previewProcess=null;
                        core.previewOut=null;
                        core.previewErr=null;
                    }
                    else if (videoType==6)
                    {
                        if(core.streamPreviewQuitSent) waitWhileRunning(3200);
                        process=core.streamPreviewProcess;
                        outReader=core.streamPreviewOut;
                        errReader=core.streamPreviewErr;
                        core.streamPreviewProcess=null;
                        core.streamPreviewOut=null;
                        core.streamPreviewErr=null;
                    }
                    else
                    {
                        if(core.playQuitSent) waitWhileRunning(3200);
                        process=core.playProcess;
                        outReader=core.playOut;
                        errReader=core.playErr;
                        core.playProcess=null;
                        core.playOut=null;
                        core.playErr=null;
                    }

                    if(core.logLevel>=5)
                    {
                        if(process!=null) core.log(5,"EVENT,ffplay video play stop2 line "+AppConstants.intToStr(intArg1)+" type "+ core.videoTypeName(videoType)); else if(core.logLevel>=9) core.log(9,"EVENT,ffplay video play stop2 line "+AppConstants.intToStr(intArg1)+" type "+ core.videoTypeName(videoType)+" but process does not exists anymore");
                    }

                    // A live process gets 2 s more after a quit, its state is set to 0, and
                    // stopProcess ends it.
                    if (process!=null)
                    {
                        if (core.isProcessAlive(process))
                        {
                            try
                            {
                                if (videoType==5)
                                {
                                    if(core.previewQuitSent)
                                    {
                                        core.previewQuitSent=false;
                                        waitWhileRunning(2000);
                                    }
                                }
                                else if (videoType==6)
                                {
                                    if(core.streamPreviewQuitSent)
                                    {
                                        core.streamPreviewQuitSent=false;
                                        waitWhileRunning(2000);
                                    }
                                }
                                else
                                {
                                    if(core.playQuitSent)
                                    {
                                        core.playQuitSent=false;
                                        waitWhileRunning(2000);
                                    }
                                }

                                if (videoType==5)
                                    core.previewState=0;
                                else if (videoType==6)
                                    core.streamPreviewState=0;
                                else
                                    core.playState=0;

                                core.stopProcess(process,core.ffplayStopTimeout);
                                if(core.logLevel>=9) core.log(9,"EVENT,ffplay video play stopped2 line "+AppConstants.intToStr(intArg1)+" type "+ core.videoTypeName(videoType));
                            }catch (Throwable e) {
                            }
                        }
                        else
                        {
                            if(core.logLevel>=9) core.log(9,"EVENT,ffplay video play stop2 line "+AppConstants.intToStr(intArg1)+" type "+ core.videoTypeName(videoType)+" but process is not alive anymore");
                        }
                    }

                    // The state is set to 0 again whether or not a process was found.
                    if (videoType==5)
                        core.previewState=0;
                    else if (videoType==6)
                        core.streamPreviewState=0;
                    else
                        core.playState=0;

                    if (outReader != null) new AsyncTaskWorker(core,outReader);
                    if (errReader != null) new AsyncTaskWorker(core,errReader);

                    // Only when none of the three windows holds a process, checked again after one
                    // second, are all processes named ffplay killed.
                    if(core.playProcess==null && core.previewProcess==null && core.streamPreviewProcess==null)
                    {
                        waitWhileRunning(1000);
                        if(core.playProcess==null && core.previewProcess==null && core.streamPreviewProcess==null)
                        {
                            core.killProcesses("ffplay");
                        }
                    }

                    if(core.logLevel>=9) core.log(9,"EVENT,ffplay video play stop2 done on line "+AppConstants.intToStr(intArg1)+" type "+ core.videoTypeName(videoType));
                    break;
                }
                case MATASK_FFMPEG_STDOUT:
                {
                    // Reads ffmpeg's stdout line by line and logs it at level 7. The reader sits
                    // in core.ffmpegOut so stop tasks can take and close it; each pass re-reads
                    // the field and ends when it is cleared, the process dies, readLine returns
                    // null, or the task or app stops.
                    if(core.isProcessAlive(core.ffmpegProcess))
                    {
                        if(core.logLevel>=5) core.log(5,"EVENT,ffmpeg video start reading stdout on line: "+AppConstants.intToStr(intArg1));
                        core.ffmpegOut = new BufferedReader(new InputStreamReader(core.ffmpegProcess.getInputStream()));
                        try {
                            while (!cancelled && !core.terminating && isAlive())
                            {
                                if(core.ffmpegOut==null || !core.isProcessAlive(core.ffmpegProcess))
                                    break;

                                String line = core.ffmpegOut.readLine();
                                if(line==null) break;
                                if(core.logLevel>=7) core.log(7, "EVENT,ffmpeg: " + line);
                            }
                        }
                        catch (Throwable e)
                        {
                            if(core!=null) core.logException(3,"MAsyncTask ffmpeg stdout", e);
                        }

                        // A reader still in core is closed on a separate worker and the field is
                        // cleared.
                        BufferedReader reader=core.ffmpegOut;
                        if (reader != null)
                        {
                            new AsyncTaskWorker(core,reader);
                            core.ffmpegOut=null;
                        }

                        // stdout closed while recording
                        if(core.ffmpegState==4 && core.ffmpegProcess != null)
                        {
                            if(core.logLevel>=5) core.log(5,"EVENT,stop ffmpeg on stdout close " + AppConstants.intToStr(core.ffmpegState));
                            new AsyncTaskWorker(core,MATASK_STOP_FFMPEG,intArg1, videoType);
                        }
                    }
                    else
                    {
                        // A process already dead when the reader starts gets the same stop,
                        // provided the state is 4.
                        if(core.ffmpegState==4 && core.ffmpegProcess != null)
                        {
                            if(core.logLevel>=5) core.log(5,"EVENT,stop ffmpeg on stdout "+ AppConstants.intToStr(core.ffmpegState));
                            new AsyncTaskWorker(core,MATASK_STOP_FFMPEG,intArg1, videoType);
                        }
                    }
                    break;
                }
                case MATASK_FFMPEG_STDERR:
                {
                    // Same loop for stderr, logged as "ffmpege:"; this reader is closed on this
                    // thread and no stop task is started when output ends.
                    if(core.isProcessAlive(core.ffmpegProcess))
                    {
                        if(core.logLevel>=5) core.log(5,"EVENT,ffmpeg video start reading stde on line: "+AppConstants.intToStr(intArg1));
                        core.ffmpegErr = new BufferedReader(new InputStreamReader(core.ffmpegProcess.getErrorStream()));
                        try {
                            while (!cancelled && !core.terminating && isAlive())
                            {
                                if(core.ffmpegErr==null || !core.isProcessAlive(core.ffmpegProcess))
                                    break;

                                String line = core.ffmpegErr.readLine();
                                if(line==null) break;
                                if(core.logLevel>=7) core.log(7, "EVENT,ffmpege: " + line);
                            }
                        }
                        catch (Throwable e)
                        {
                            if(core!=null) core.logException(3,"MAsyncTask ffmpeg stde", e);
                        }

                        BufferedReader reader=core.ffmpegErr;
                        if (reader != null)
                        {
                            try {reader.close(); } catch (Throwable e) { }
                            core.ffmpegErr=null;
                        }
                    }
                    break;
                }
                case MATASK_FFPLAY_STDOUT:
                {
                    // Picks the process for the window type: 5 and 6 are the previews, anything
                    // else the remote player.
                    Process process;
                    if (videoType==5)
                        process=core.previewProcess;
                    else if (videoType==6)
                        process=core.streamPreviewProcess;
                    else
                        process=core.playProcess;

                    if(core.isProcessAlive(process))
                    {
                        if(core.logLevel>=7) core.log(7,"EVENT,ffplay video start reading stdout on line: "+AppConstants.intToStr(intArg1) + " type: "+core.videoTypeName(videoType));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        try {
                            // The reader is stored in the window's field so a stop task can take
                            // and close it; each pass reloads the field and the process, so a
                            // cleared field ends the loop after the current line.
                            if (videoType==5)
                                core.previewOut=reader;
                            else if (videoType==6)
                                core.streamPreviewOut=reader;
                            else
                                core.playOut=reader;

                            while (!cancelled && !core.terminating && isAlive())
                            {
                                Process current;
                                if (videoType==5)
                                { current=core.previewProcess; reader = core.previewOut; }
                                else if (videoType==6)
                                { current=core.streamPreviewProcess; reader = core.streamPreviewOut; }
                                else
                                { current=core.playProcess; reader = core.playOut; }
                                if(reader==null || !core.isProcessAlive(current))
                                    break;

                                String line = reader.readLine();
                                if(line==null) break;
                                if(core.logLevel>=7) core.log(7,"EVENT,ffplay (" + core.videoTypeName(videoType) + "): " + line);
                            }
                        }
                        catch (Throwable e)
                        {
                            if(core!=null) core.logException(3,"MAsyncTask ffplay stdout", e);
                        }

                        // Closes whichever reader the last pass loaded, then clears the window's
                        // field.
                        if (reader != null)
                        {
                            try {reader.close(); } catch (Throwable e) { }
                        }

                        int state; Process p;
                        if (videoType==5)
                        {
                            core.previewOut=null; state=core.previewState; p=core.previewProcess;
                        }
                        else if (videoType==6)
                        {
                            core.streamPreviewOut=null; state=core.streamPreviewState; p=core.streamPreviewProcess;
                        }
                        else
                        {
                            core.playOut=null; state=core.playState; p=core.playProcess;
                        }

                        // Output ended while the window was still in state 4 with a process set,
                        // so this reader starts the stop itself.
                        if(state==4 && p!= null)
                        {
                            if(core.logLevel>=5) core.log(5,"EVENT,stop ffplay on stdout close "+ AppConstants.intToStr(state));
                            new AsyncTaskWorker(core,MATASK_STOP_FFPLAY,intArg1, videoType);
                        }
                    }
                    else if (process!=null)
                    {
                        int state;
                        if (videoType==5)
                            state=core.previewState;
                        else if (videoType==6)
                            state=core.streamPreviewState;
                        else
                            state=core.playState;

                        if(state==4)
                        {
                            if(core.logLevel>=5) core.log(5,"EVENT,stop ffplay on stdout " + AppConstants.intToStr(state));
                            new AsyncTaskWorker(core,MATASK_STOP_FFPLAY,intArg1, videoType);
                        }
                    }
                    break;
                }
                case MATASK_FFPLAY_STDERR:
                {
                    Process process;
                    if (videoType==5)
                        process=core.previewProcess;
                    else if (videoType==6)
                        process=core.streamPreviewProcess;
                    else
                        process=core.playProcess;

                    // Stderr counterpart of the loop above; it only logs and closes its reader and
                    // never starts a stop.
                    if(core.isProcessAlive(process))
                    {
                        if(core.logLevel>=5) core.log(5,"EVENT,ffplay video start reading stde on line: "+AppConstants.intToStr(intArg1) + " type: "+core.videoTypeName(videoType));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                        try {
                            if (videoType==5)
                                core.previewErr=reader;
                            else if (videoType==6)
                                core.streamPreviewErr=reader;
                            else
                                core.playErr=reader;

                            while (!cancelled && !core.terminating && isAlive())
                            {
                                Process current;
                                if (videoType==5)
                                { current=core.previewProcess; reader = core.previewErr; }
                                else if (videoType==6)
                                { current=core.streamPreviewProcess; reader = core.streamPreviewErr; }
                                else
                                { current=core.playProcess; reader = core.playErr; }
                                if(reader==null || !core.isProcessAlive(current))
                                    break;

                                String line = reader.readLine();
                                if(line==null) break;
                                if(core.logLevel>=7) core.log(7, "EVENT,ffplay (" + core.videoTypeName(videoType) +"_e): " + line);
                            }
                        }
                        catch (Throwable e)
                        {
                            if(core!=null) core.logException(3,"MAsyncTask ffplay stde", e);
                        }
                        if (reader != null)
                        {
                            try {reader.close(); } catch (Throwable e) { }
                            if (videoType==5)
                                core.previewErr=null;
                            else if (videoType==6)
                                core.streamPreviewErr=null;
                            else
                                core.playErr=null;
                        }
                    }
                    break;
                }
                case MATASK_GETVIDEODEVICES:
                    core.getVideoDevices();
                    break;
                case MATASK_CHCECKFFMPEGBIN:
                case MATASK_CHCECKFFMPEGBINX:
                {
                    // Serializes path checks on ffmpegPathLock when it exists. A positive intArg1
                    // resolves the path with the flag false, as START_FFPLAY does for its binary;
                    // otherwise with true, as START_FFMPEG does.
                    Object pathLock = core.ffmpegPathLock;
                    if (pathLock != null)
                    {
                        synchronized (pathLock)
                        {
                            if(intArg1 > 0)
                                core.getFfmpegPath(false, false);
                            else
                                core.getFfmpegPath(true, false);
                        }
                    }
                    else if(intArg1 > 0)
                        core.getFfmpegPath(false, false);
                    else
                        core.getFfmpegPath(true, false);
                    break;
                }
                case MATASK_TEST:
                    // Test sequence: ten test calls 300 ms apart, 12 s of waiting, then three
                    // hang-up-all rounds 100 ms apart. Plain Thread.sleep does not poll cancelled,
                    // so the sequence takes about 15 s.
                    for (int counter =0;counter< 10; counter++)
                    {
                        core.log(3,"EVENT, starting call "+ AppConstants.intToString(counter));
                        core.sipEngine.startTestCall();
                        Thread.sleep(300);
                    }
                    Thread.sleep(12000);
                    for (int counter =0;counter< 3; counter++)
                    {
                        core.sipEngine.hangupAll();
                        Thread.sleep(100);
                    }
                    break;
                case MATASK_MAINLOGICPREINIT:
                {
                    // Pre-initializes the stack controller when one exists.
                    SipStackController controller = core.sipController;
                    if(controller!=null) controller.preInit();
                    break;
                }
                case MATASK_DNSLOOKUP_G:
                    if(strArg1!=null && strArg1.length()>=1)
                    {
                        // The cached address is read before the new lookup so a change can be
                        // detected.
                        final String oldresult = core.getCachedAddress(strArg1,false);
                        final String newresult = core.dnsLookup(strArg1,intArg1,core.parseFlag(strArg2),true);

                        // A null result leaves answer empty.
                        if (newresult!=null) answer=newresult;
                        // The host leaves the failed list whatever the outcome: ",a,b," with host
                        // a becomes ",b,".
                        core.dnsFailedHosts = core.replaceString(core.dnsFailedHosts,","+strArg1+",",",");//remove this domain from error list
                        // Only an IP-address result counts as resolved and is appended to
                        // dnsResolvedHosts.
                        if(newresult!=null && newresult.length()>1 && core.isIpAddress(newresult))
                        {
                            core.dnsResolvedHosts = core.dnsResolvedHosts + strArg1 + ",";
                            // The restart path runs only when an earlier address existed, differs
                            // from the new one, belongs to a server host, and the app is neither
                            // terminating nor exiting and has a controller.
                            if(oldresult!=null && oldresult.length()>0)
                                if(!oldresult.equals(newresult))
                                    if(core.isServerHost(strArg1))
                                        if(!core.terminating && !core.exiting && core.sipController!=null)
                                        {
                                            if(core.logLevel>=2) core.log(2,"EVENT,server address changed for "+ strArg1 + " from " + oldresult + " to " + newresult);
                                            core.updateServerAddress(strArg1, newresult, true);
                                            // restarts and sinceLastRestart are read before restartCount
                                            // and lastRestartTime are updated. Both values are
                                            // updated on every detected address change, even when
                                            // the restart below is skipped, so the backoff window
                                            // is always measured from the latest change.
                                            long restarts=core.restartCount;
                                            long sinceLastRestart=9999999;
                                            // With no earlier restart, sinceLastRestart stays at
                                            // 9999999 ms.
                                            if(core.lastRestartTime != 0) sinceLastRestart=AppConstants.nowMillis()-core.lastRestartTime;
                                            core.restartCount++;
                                            core.lastRestartTime=AppConstants.nowMillis();
                                            core.updateCredentials();
                                            AppConstants.serverAddressChanged=true;
                                            core.reconnectReason=6;
                                            // Acts only at registration status 2 or above, outside
                                            // a call, and when the last call was at least 4 s ago
                                            // or the clock has gone backwards.
                                            if (core.registrationStatus>=2 && (!core.isInCall()) && (core.lastCallTime==0 || AppConstants.nowMillis()-core.lastCallTime>=4000 || AppConstants.nowMillis()-core.lastCallTime<0))
                                            {
                                                if (core.registered || core.registering)
                                                {
                                                    // While a registration is in progress, waits up to
                                                    // 10 s in 100 ms steps for it to finish, leaving
                                                    // early on cancel or exit.
                                                    if (core.registering)
                                                        for (int counter=0;counter<100; counter++)
                                                        {
                                                            if(!core.registering || !(!cancelled && !core.exiting && isAlive())) break;
                                                            Thread.sleep(100);
                                                        }

                                                    if ((core.lastCallTime==0 || AppConstants.nowMillis()-core.lastCallTime>=4000 || AppConstants.nowMillis()-core.lastCallTime<0) && !(cancelled || !isAlive() || core.terminating || core.exiting))
                                                    {
                                                        // back off restarts when the address keeps changing
                                                        if (core.sipController != null && (!core.isInCall()) && (restarts<1 || sinceLastRestart>60000L*restarts*restarts*restarts))
                                                        {
                                                            if(core.logLevel>=2) core.log(2,"EVENT,restart sipstack on server address change");
                                                            core.sipController.restart(true, 1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                        }
                    }
                    else
                        core.log(5,"EVENT,async task no dns lookup parameter g");
                    break;
                case MATASK_DELAYEDSTARTUPTASKS:
                {
                    // Startup delay: 100 ms when startupMode is below 4; otherwise 100 ms if a
                    // port knock is configured and 2500 ms if not. A cancel or exit during the
                    // wait skips the rest and leaves result at 0.
                    int addDelay = (AppConstants.portKnockA>0 || AppConstants.portKnockB>0)?100:2500;
                    if (waitWhileRunning((AppConstants.startupMode <4)?100:addDelay))
                    {
                        result = 1; //init complete
                        if(AppConstants.startupMode<4)
                            core.log(5,"EVENT, "+ core.platform+ " " + core.version + " " + "txr");
                        // startupTasks(1,false) runs once the delay has passed; result 1 marks
                        // that point.
                        core.startupTasks(1,false);

                        // After at least one license check, the licenseResult code becomes a user
                        // message; codes with no text, such as 5 to 8, show nothing.
                        if(core.licenseCheckCount>0 && core.licenseResult>0)
                        {
                            String logmessage=null;
                            if(core.licenseResult==1)
                            {
                                // Code 1 depends on licenseType: below 1 demo mode, exactly 1
                                // basic features, higher values a license requirement.
                                if(AppConstants.licenseType<1)
                                    logmessage = "Switched to demo mode on user abort";
                                else if(AppConstants.licenseType==1)
                                    logmessage = "Only basic features on user abort";
                                else
                                    logmessage = "License required";
                            }
                            else if(core.licenseResult==2)
                                logmessage = "Key is " + "INVALID".toLowerCase() + " or rejected";
                            else if(core.licenseResult==3)
                                logmessage = "The Key have been set";
                            else if(core.licenseResult==4)
                                logmessage = "License activated successfully";
                            else if(core.licenseResult==9)
                                logmessage = "INVALID".toLowerCase() + " Key";
                            else if(core.licenseResult==10)
                                logmessage = "Key rejected";
                            else if(core.licenseResult==11)
                                logmessage = "The Key is already used elsewhere";
                            else if(core.licenseResult==12)
                                logmessage = "Key usage exceeeded";
                            if(logmessage!=null)
                                core.showMessage(logmessage);
                        }

                        // startupDone is set before the port knock and stack start below.
                        core.startupDone=true;
                        int knockPort = 0;
                        // Knock A opens a knocker on 5454 when knock B is also set, otherwise with
                        // 0, and keeps the returned port; it then knocks on port 59998 at three
                        // hosts, two built from core.domain, with a key of the current time, a
                        // decoded user string and the time again. A host that does not resolve to
                        // an IP is skipped with a warning.
                        if(AppConstants.portKnockA>0)
                        {
                            if(core.logLevel>=5) core.log(5,"EVENT,(portknock) init portknock A " +AppConstants.intToStr(AppConstants.portKnockMode)+ "/" + AppConstants.intToStr(AppConstants.portKnockA) + "/" + AppConstants.intToStr(AppConstants.portKnockB));
                            core.portKnocker = new PortKnocker(core);
                            PortKnocker thisPK = core.portKnocker;
                            thisPK.ipVersion = 14;
                            int prevport = thisPK.open((AppConstants.portKnockB>0)?5454:0);
                            String user=core.decodeString("encrypted__5__HgM/A0gFTUwFDwcsTVxLYhs=");
                            String key = AppConstants.longToString(AppConstants.nowMillis()) + user + AppConstants.longToString(AppConstants.nowMillis());
                            String gosrv="";
                            for (int counter =0;counter< 3; counter++)
                            {
                                switch (counter) {
                                    case 0:
                                        gosrv="host."+core.domain;
                                        break;
                                    case 1:
                                        gosrv="www."+core.domain;
                                        break;
                                    case 2:
                                        gosrv=core.decodeString("encrypted__5__FFsIF14MVhhDDg==");
                                        break;
                                }

                                String goip=core.resolveHost(gosrv, 85587);
                                if(core.isIpAddress(goip))
                                {
                                    if(core.logLevel>=5) core.log(5,"EVENT,(portknock) send portknock to " +AppConstants.intToStr(counter) + " / " + gosrv + " / "+goip);
                                    core.portKnocker.knock(goip,59998,key);
                                } else {
                                    if(core.logLevel >= 5) core.log(5,"WARNING,(portknock) send portknock failed to " +AppConstants.intToStr(counter) + " / " + gosrv + " / "+goip);
                                }
                            }
                            knockPort = prevport;
                        }
                        // Knock B opens its own knocker on 5454 only when A did not run or its
                        // open returned a port below 7; it replaces core.portKnocker.
                        if(AppConstants.portKnockB>0 && knockPort < 7)
                        {
                            if(core.logLevel >= 5) core.log(5,"EVENT,(portknock) init portknock B " + AppConstants.intToStr(AppConstants.portKnockMode)+ "/" + AppConstants.intToStr(AppConstants.portKnockA) + "/" + AppConstants.intToStr(AppConstants.portKnockB));
                            core.portKnocker = new PortKnocker(core);
                            PortKnocker thisPK = core.portKnocker;
                            thisPK.ipVersion = 14;
                            thisPK.open(5454);
                        }

                        // Either knock gets 2.4 s before the stack is started.
                        if(AppConstants.portKnockA>0 || AppConstants.portKnockB>0)
                            waitWhileRunning(2400);

                        SipSession engine = core.sipEngine;
                        // Starts the stack controller only if the engine exists and has not
                        // started yet.
                        if(engine != null && engine.startCount < 1)
                        {
                            SipStackController controller = core.sipController;
                            if(controller != null) controller.start();
                        }

                        // Each leftover stderr log from the listed binaries is deleted; deleting
                        // any of them sets result to 2.
                        if(core.fileExists("webphone_ns_lin64.bin.stderr.log")) {
                            core.deleteFile("webphone_ns_lin64.bin.stderr.log");
                            result = 2;
                        }
                        if(core.fileExists("webphone_lin64.bin.stderr.log")) {
                            core.deleteFile("webphone_lin64.bin.stderr.log");
                            result = 2;
                        }
                        if(core.fileExists("webphone_ns_lin32.bin.stderr.log")) {
                            core.deleteFile("webphone_ns_lin32.bin.stderr.log");
                            result = 2;
                        }
                        if(core.fileExists("webphone_lin32.bin.stderr.log")) {
                            core.deleteFile("webphone_lin32.bin.stderr.log");
                            result = 2;
                        }
                        if(core.fileExists("webphone_ns_lin.bin.stderr.log")) {
                            core.deleteFile("webphone_ns_lin.bin.stderr.log");
                            result = 2;
                        }
                        if(core.fileExists("webphone_lin.bin.stderr.log")) {
                            core.deleteFile("webphone_lin.bin.stderr.log");
                            result = 2;
                        }

                        // Without knock B the knocker stays open 4 s more and is then closed and
                        // cleared; with B it stays open.
                        if(core.portKnocker != null && AppConstants.portKnockB < 1)
                        {
                            waitWhileRunning(4000);
                            PortKnocker knocker = core.portKnocker;
                            if(knocker != null)
                            {
                                knocker.close();
                                core.portKnocker = null;
                            }
                        }
                    }
                    break;
                }
                case MATASK_STOPBUFFEREDREADER:
                {
                    // Closes the handed-over reader and drops it; close errors are ignored since
                    // the stream is being discarded.
                    Object reader=payload;
                    if(reader!=null)
                    {
                        try
                        {
                            ((BufferedReader)reader).close();
                        }catch (Throwable e) {
                        }
                        payload=null;
                    }
                    break;
                }
                case MATASK_PROCESSDESTROY:
                {
                    // Destroys the given process with the false flag of destroyProcess; a null
                    // payload does nothing.
                    Process p=(Process)payload;
                    payload=null;
                    if (p==null)
                    {
                        break;
                    }
                    core.destroyProcess(p,false);
                    break;
                }
                case MATASK_PROCESSDESTROY2:
                {
                    // Gives the process 5 s to exit unless it is core.protectedProcess. One still
                    // alive afterwards is force-ended: first every process named strArg1 when a
                    // name was given, then destroyProcess with true.
                    Process process=(Process)payload;
                    payload=null;
                    if (process==null)
                    {
                        break;
                    }
                    try
                    {
                        if(core.protectedProcess != process && core.isProcessAlive(process))
                        {
                            waitWhileRunning(5000);
                            if(core.protectedProcess != process && core.isProcessAlive(process))
                            {
                                if(core.logLevel>=9) core.log(9,"EVENT,force terminate process "+strArg1);
                                if(strArg1.length()>0) core.killProcesses(strArg1);
                                core.destroyProcess(process,true);
                            }
                        }
                    }catch (Throwable e) {
                    }

                    // Releases the protection once this task has handled the protected process.
                    if(core.protectedProcess == process) core.protectedProcess = null;
                    break;
                }
                default:
                    break;
            }

            // Finish log with duration, result and answer; it is skipped when a SIP stop or exit
            // task cleared core. The WRITETEXTFILE form again omits strArg1 and prints strArg2 as
            // p1.
            if(core!=null)
                if(core.logLevel>=5)
                {
                    if(taskType==MATASK_WRITETEXTFILE)
                        core.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+AppConstants.longToString(AppConstants.nowMillis()-begin)+" msec with "+AppConstants.intToString(result)+" " + answer + " (pb: "+AppConstants.boolToString(ringing)+" pi2: "+AppConstants.intToString(videoType)+" pi1: "+AppConstants.intToString(intArg1)+" p1: " + strArg2 + ")");
                    else
                        core.log(5,"EVENT,async task "+taskName(taskType)+" finished in "+AppConstants.longToString(AppConstants.nowMillis()-begin)+" msec with "+AppConstants.intToString(result)+" " + answer + " (pb: "+AppConstants.boolToString(ringing)+" pi1: "+AppConstants.intToString(intArg1)+" pi2: "+AppConstants.intToString(videoType)+" p1: " + strArg1 + " p2: " + strArg2 + ")");
                }
        } catch (Throwable e) {
            // A failure in any branch is reported at level 2; if the report itself throws, run
            // returns without calling finishTask.
            try {
                if(core!=null) core.reportException(2,"MAsyncTask", e);
            } catch (Throwable e2) {
                return;
            }
        }

        // Normal completion and reported exceptions both end here, so waiters are woken and
        // isStopped reports true.
        finishTask();
    }

}
