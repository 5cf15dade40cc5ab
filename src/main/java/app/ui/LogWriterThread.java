/*
 * Background writer that drains a shared queue of LogRecord objects into the log file and, when a
 * static request flag is raised, closes the log file and passes its summary to another thread.
 * Producers call enqueue, which applies level-based overflow limits and notifies the queue's
 * monitor; run takes one record at a time through dequeue, which waits up to 500 ms on that same
 * monitor. Because run checks the four static flags on every pass, a request raised elsewhere is
 * served within about half a second even when nothing is being logged. Stopping takes two passes:
 * stopRequested, then stopping, then shutdown.
 */
package app.ui;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import app.tasks.AppConstants;

import com.velterel.mizucall.LogViewer;
import com.velterel.mizucall.PhoneService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LogWriterThread extends Thread {

  /**
   * Set by shutdown or by outside code; run turns it into stopping on its next pass, so one more
   * record is handled before the loop ends.
   */
  public volatile boolean stopRequested = false;

  /**
   * Checked first on each pass of run and in dequeue, where it skips the wait; once it is set,
   * enqueue drops every record.
   */
  public volatile boolean stopping = false;

  /**
   * elapsedRealtime of the last overflow warning, where 0 means none yet; within 60 s of it,
   * overflowing records are dropped rather than turned into a warning.
   */
  public long lastOverflowTime=0;

  public AppCore core;

  /**
   * Both lists are synchronized wrappers, and their mutex is the list itself, so the wait,
   * notifyAll and check-then-remove steps below lock the same monitor the wrapper uses.
   */
  public LogWriterThread(final AppCore core) {
    this.core=core;
    queue = Collections.synchronizedList(new LinkedList());
    backlog = Collections.synchronizedList(new LinkedList());
  }

  @Override
  public final void run() {
      // Counts records written since the last pause; it is reset on each pause and whenever
      // dequeue returns nothing.
      int processedCount=0;
      try {
        // Runs at the lowest priority so it yields CPU to other threads; a failure to set the
        // priority is ignored.
        setPriority(Thread.MIN_PRIORITY);
      } catch (Throwable e) {}
      try {
        while (true) {
          if (stopping) {
              shutdown();
              return;
          }
          if (stopRequested) stopping=true;
          try {
              LogRecord data = this.dequeue();

              // Any of the four flags starts the close-and-report path; a record dequeued on the
              // same pass is still handled after this block.
              if (flushRequested || viewLogRequested || exitRequested || emailRequested) {
                  if (PhoneService.instance!=null) {
                      // When no worker exists yet, one is created and started and the flags stay
                      // set, so the request is served on a later pass once the worker exists.
                      if (PhoneService.instance.logWorker==null) {
                          PhoneService.instance.logWorker = new WorkerThread(PhoneService.instance, false, 1);
                          PhoneService.instance.logWorker.start();
                      }
                      else {
                      AppCore.getInstance().closeLogTextFile();
                      // Later assignments win: with both the view and email flags set, calledfrom
                      // ends as ACTION_SendEmail, and the exit flag outranks all others.
                      String calledfrom="ACTION_UploadLog";
                      if (viewLogRequested) calledfrom="ACTION_ViewLog";
                      if (emailRequested) calledfrom="ACTION_SendEmail";
                      if (exitRequested)  calledfrom="ACTION_Exit";

                      // Flags are cleared before the slow work, so a request raised while it runs
                      // stays set for the next pass.
                      flushRequested=false;
                      viewLogRequested=false;
                      emailRequested=false;
                      exitRequested=false;

                      Thread.sleep(50);
                      // Receivers get the text returned by this second close; a note is appended
                      // when the log file is missing straight after closing.
                      String filedata=AppCore.getInstance().closeLogTextFile();
                      if (!AppCore.fileExists("mizudroidlog.dat"))
                          filedata += "  CommonGUI.FileExists returned false immediatelly after CloseLogTextFile() exec";
                      Thread.sleep(50);

                      AppCore.getInstance().lastLogTime=0;
                      // Receivers get what 0 and a bundle with the keys logfileclosed_msg and
                      // calledfrom.
                      Message m=new Message();
                      Bundle bundle = new Bundle();
                      m.what = 0;

                      bundle.putString("logfileclosed_msg",filedata);
                      bundle.putString("calledfrom",calledfrom);
                      m.setData(bundle);

                      // ACTION_Exit matches neither branch here, so no message is sent for it.
                      if (calledfrom.equals("ACTION_UploadLog")) {
                        try {
                          if (PhoneService.instance == null) {
                            AppCore.getInstance().log(2, "ERROR, LoggerGUI send thread message: Phoneservice instance is NULL");
                            // Sets the flag that the write branch below checks, so records are
                            // written to the file again when no receiver could take the message.
                            AppCore.fileLogEnabled=true;
                          }
                          else {
                            if (PhoneService.instance.logWorker != null) {
                              PhoneService.instance.logWorker.handler.sendMessage(m);
                            }
                            else {
                              AppCore.getInstance().log(2,"ERROR, LoggerGUI send thread message: workerThread instance is NULL");
                              AppCore.fileLogEnabled=true;
                            }
                          }
                        } catch (Throwable t) { Log.e("SoftPhone","LoggerGUI send thread message to WorkerThread",t); }
                      }
                      else if (calledfrom.equals("ACTION_ViewLog") || calledfrom.equals("ACTION_SendEmail")) {
                        try {
                          // LogViewer.handler is static; if it is null the send throws, and the
                          // error is only logged.
                          LogViewer.handler.sendMessage(m);
                        } catch (final Throwable t) { Log.e("SoftPhone","LoggerGUI send thread message to LogViewer",t); }
                      }
                      }
                  }
              }

              if (data!=null) {
                  try {
                    // A record is written only when logLevel is above 1, file logging is on and
                    // its text is non-empty; otherwise it is dropped without notice, and write
                    // errors are ignored.
                    if (AppCore.logLevel>1 && AppCore.fileLogEnabled && data.text!=null && data.text.length()>0) {
                        core.writeToLogFile(data.text);
                    }
                  } catch (Throwable e) {}
                  // controlled starvation: yield briefly after every 1000 records
                  if (++processedCount <= 1000) continue;
                  // The count reaches 1001 before this pause and then restarts from zero; sleep(0)
                  // followed by sleep(1) gives other threads a chance to run.
                  processedCount=0;
                  Thread.sleep(0);
                  Thread.sleep(1);
              } else {
                  // Nothing came back within the wait (or the thread is stopping), so the counter
                  // is reset and the loop sleeps 10 ms before the next pass.
                  processedCount=0;
                  Thread.sleep(10);
              }
              // Skips the recovery block below, which runs only when the try above threw.
              continue;
          } catch (Throwable e) {
          }
          // error recovery: pause and drop pending records
          if (!stopRequested) AppConstants.sleepMs(20);
          try {
            if (!backlog.isEmpty()) backlog.clear();
            if (!queue.isEmpty()) {
                synchronized(queue) { // same lock
                  queue.clear();
                }
            }
          } catch (Throwable e) {}
        }
      } catch (Throwable e) { AppConstants.logFatal("FATALCATCH: y4f35344randroid"); }
  }

  /**
   *
   * @return the queued LogRecord
   */
  public final LogRecord dequeue() {
    try {
      if (queue==null) return null;
      synchronized(queue) { // same lock
          // Waits on queue's monitor until a record arrives, the thread is stopping or half a
          // second passed (so the request flags are seen while nothing is logged). enqueue and
          // shutdown call notifyAll to wake it.
          if (queue.isEmpty() && !stopping) {
          queue.wait(500);
        }
        // Removes from the head, so records leave in the order enqueue added them; returns null
        // when the queue is still empty after the wait.
        if (!queue.isEmpty()) return (LogRecord) queue.remove(0);
      }
    } catch (Throwable e) { core.logException(3,"LoggerGetData",e);}
    return null;
  }

  public List queue = null;
  public List backlog = null;
  /**
   * Static request flags raised from other classes (SendLogClickListener sets emailRequested); run
   * reads and clears them.
   */
  public static volatile boolean flushRequested = false;
  public static volatile boolean viewLogRequested = false;
  public static volatile boolean emailRequested = false;
  public static volatile boolean exitRequested = false;


  /**
   * May be called from any thread; it adds nothing once stopping is set.
   */
  public final void enqueue(final LogRecord r) {
      if (queue!=null && !stopping) {
          // Level limits are checked only once the queue holds more than 1000 entries, so smaller
          // queues accept every record.
          if (queue.size()>1000) {
            int multiplier=1;
            if (AppCore.logLevel>5) multiplier=2;
            // Overflow limits depend on level. Level 1 or below allows 2000, levels 2 to 4 allow
            // 1500, and 5 and above allow 1000. These double when logLevel is above 5, so a level-3
            // record overflows at 3001.
            if ((r.level<=1 && queue.size()>2000*multiplier) || (r.level>1 && r.level<5 && queue.size()>1500*multiplier) || (r.level>=5 && queue.size()>1000*multiplier)) {
                // Within 60 s of the previous warning the record is dropped; otherwise it is
                // rewritten in place as a level-2 warning, which still passes the level check in
                // run, and then queued. Example: warning at t, overflow at t+30 s dropped,
                // overflow at t+61 s warned.
                if (lastOverflowTime!=0 && SystemClock.elapsedRealtime()-lastOverflowTime<=60000) return;
                lastOverflowTime=SystemClock.elapsedRealtime();
                r.level=2;
                r.text="Android: WARNING, log queue overflow";
            }
          }
          synchronized(queue) { // same lock
    	    queue.add(r);
    	    // Wakes run if it is waiting in dequeue.
    	    queue.notifyAll();
          }
      }
  }

  /**
   * run calls this on its last pass, and other code may call it too: it sets stopRequested, wakes
   * a waiting dequeue, turns off file logging and closes the file, ignoring errors.
   */
  public final void shutdown() {
      try {
        stopRequested=true;

        if (queue!=null) {
          synchronized(queue) { // same lock
            queue.notifyAll();
          }
        }

        AppCore.fileLogEnabled=false;
        AppCore.getInstance().closeLogTextFile();
      } catch (Throwable t) {}
  }

  }
