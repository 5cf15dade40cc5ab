/*
 * Runs one worker thread that sends queued DataChunk items through the tunnel session. Other code
 * adds chunks to sendQueue and notifies on it; run waits on that list's monitor, copies everything
 * into drainList under the lock, clears the queue, and sends the copy outside the lock so adders
 * are not held up by network writes. Each pass also switches the session between normal, priority
 * and max-priority modes when its state changes. signalStop sets a volatile flag that run checks,
 * and pass numbers mark progress for exception reports.
 */
package app.tasks;

import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Sends queued packets through the tunnel session on its own thread.
 */
public final class SockSenderThread extends Thread
{

	/**
	 * lastSendTime is stamped before and after each send; lastItemTime holds the timestamp of the
	 * chunk being sent and is reset to 0 whenever the queue is empty.
	 */
	public long	lastSendTime=0,lastItemTime=0;

	/**
	 * Volatile so that run sees a stop from another thread without taking the queue lock.
	 */
	public volatile boolean stopRequested;
	/**
	 * Set only by run when it gives up after stopping; once set, signalStop no longer notifies and
	 * run leaves at its next check.
	 */
	public boolean paused;

  public TunnelSession	sender;
  public AppConstants	session;
	
	/**
	 * Holds DataChunk objects in a synchronized wrapper; its monitor is also the wait/notify
	 * object for run and signalStop.
	 */
	public List sendQueue=null;
	
	public List drainList=null;
	
	///////////////////////////////////////////////////////////////
	////////////- SockSenderThread -/////////////////
	///////////////////////////
	public SockSenderThread(TunnelSession parent)
	{
		 stopRequested = false;
		 sender = parent;
		 paused = false;
		 session = sender.core;
		 @SuppressWarnings("unused")
		 SipStackController phoneManager = session.sipController;
		 @SuppressWarnings("unused")
		 TunnelState tunnelManager = session.tunnelState;
		 
		 sendQueue=Collections.synchronizedList(new LinkedList());
		 drainList=Collections.synchronizedList(new LinkedList());
	}

	 ///////////////////////////////////
	//////- Reset -/////
	///////////////////////
	public final void clearQueues()
	{
		try
		{
	   lastItemTime = 0;
 	   if (!sendQueue.isEmpty())
			{
  	  session.log(5,"EVENT, socksender reset a",false);
				// The explicit lock keeps clear from interleaving with run's copy-and-clear step.
				synchronized (sendQueue)
			  {
			  	sendQueue.clear();
			  }
			}

  	 if (!drainList.isEmpty())
		  {
  	  session.log(5,"EVENT, socksender reset b",false);
  	  drainList.clear();  		
			}
			
	  lastItemTime = 0;
	  }
	catch (Throwable ex)
	 {
	  // Exceptions are reported at level 3 and swallowed, so callers never see a failed reset.
	  session.reportException(3,"SockSenderReset",ex);
	 }
	}

	 //////////////////////////////////
	/////- sendPacket -//////
	/////////////////////////
	public final boolean sendPacket(int type, byte[] data, int length)
	{
	 lastSendTime = SystemClock.elapsedRealtime();
	 boolean sent = sender.sendData(sender.getRemoteHost(), sender.getRemotePort(), data, length, type);
	 // Logs only with debugLevel above 3, quiet mode off and a send over 900 ms; seconds come from
	 // integer division, so a 1500 ms send reports "1 sec".
	 if (session.debugLevel > 3 && SystemClock.elapsedRealtime() - lastSendTime > 900 && !session.quietMode)
	 {
	  session.lastDelayTime = SystemClock.elapsedRealtime();
	  session.log(4, new StringBuilder("WARNING, sock sender send took ")
	    .append(Long.toString((SystemClock.elapsedRealtime() - lastSendTime) / 1000L)).append(" sec for ")
	    .append(Integer.toString(data.length)).append(" bytes").toString(), false);
	 }
	 // Restamped so lastSendTime marks when the send finished; the result is whatever sendData
	 // returned.
	 lastSendTime = SystemClock.elapsedRealtime();
	 return sent;
	}
		
	 //////////////////////////////////
	/////- signalStop -//////
	/////////////////////////
	public final void signalStop()
	{	 
		 try
		 {
		  // The flag is set before the notify, so a waiting run wakes and sees it instead of
		  // waiting out its 2000 ms timeout.
		  stopRequested = true;
			if (sendQueue != null && paused == false)
			{
				synchronized (sendQueue)
				{
					sendQueue.notifyAll();
				}
			}
		 }
		 catch (Throwable ex)
		{ 
		  //ignored
		}
	}
	
	 //////////////////////////////////
	/////- run -//////
	/////////////////////////
	@Override
	final public void run()
	{
	 // Counts loop passes made after a stop request; past 1000 the thread pauses and exits even if
	 // chunks remain.
	 int sleepCntr = 0;
	 int priorityMode = 0;
	 // Progress code reported with any exception in the loop body.
	 int pass = 1;
	 try
	 {
	  AppConstants.registerThread("socksender");
  	  setName("socksender");
  	  this.lastItemTime = 0;
	 }
	 catch (Throwable ex)
	 {
	  // If registration or naming fails, the thread ends without ever entering the send loop.
	  AppConstants.logFatal("FATALCATCH: jhf5fdssd56gf");
	  return;
	 }

	 try
	 {
	  while (true)
	  {
	   // Breaking out of this block leads to signalStop and return, which ends the thread.
	   stopped:
	   {
	    if (this.paused)
	     break stopped;

		try
		{
		 // After a stop request the loop keeps going until the queue is empty, so chunks already
		 // queued are still sent.
		 if (this.stopRequested)
		 {
			sleepCntr++;
			if (sleepCntr > 1000)
			 {
    		paused = true;
    		break stopped;
			 }

			if (sendQueue.isEmpty())
			 break stopped;
		 }

		// priorityMode remembers the last mode entered (1 priority, 3 max, 2 normal), so each
		// enter call happens only on a change; e.g. from normal, a session entering priority mode
		// triggers enterPriorityMode once, and later passes find nothing to switch.
		priority:
		{
		 if (priorityMode != 1)
		 {
		  pass = 2;
		  if (session.isPriorityMode() && !session.isMaxPriorityMode())
		  {
			priorityMode = 1;
			session.enterPriorityMode("tss1");
			break priority;
		  }
		 }

		 if (priorityMode != 3)
		 {
		  pass = 2;
		  if (session.isMaxPriorityMode())
		  {
		   priorityMode = 3;
	  	   session.enterMaxPriorityMode("tss2");
	  	   break priority;
		  }
		 }
 
		 if (priorityMode != 2)
		 {
		  pass = 2;
		  if (!session.isPriorityMode() && !session.isMaxPriorityMode())
		  {
		   priorityMode = 2;
		   session.enterNormalMode("tss3");
		  }
		 }
		}

    pass=2;

		  if (this.paused == false)
		  {
			  long lockStart = SystemClock.elapsedRealtime();
					synchronized (sendQueue)
					{
				pass=6;
		  		 // Each timeout or notify rechecks the queue; fastPolling shortens the wait from
		  		 // 2000 to 60 ms, and a stop request ends the wait at once.
		  		 while (sendQueue.isEmpty())
					 {
		  		  this.lastItemTime = 0;
  					if (this.stopRequested == false) 
  					{
  					   AppConstants owner = session;
  					   if (owner == null)
  					    continue;

  					   if (owner.fastPolling)
  					   {
  					   	sendQueue.wait(60);
  					   	continue;
  					   }
  					   sendQueue.wait(2000);
  					}
  					else
  					{
  	  				break;
  	  			}
		  		 }

    		  // The queue is still empty only when the wait loop ended for a stop request, which
    		  // takes this path out of the thread.
    		  if (sendQueue.isEmpty())
    		  {
    		  	if (this.stopRequested == false && session != null)
    		  	{
    		  	 pass = 6;
    		  	 continue;
    		  	}
        	  break stopped;
    		  }

		  pass=2501; 
      // Restarted here so the check below times only the copy and clear under the lock, not the
      // wait.
      lockStart = SystemClock.elapsedRealtime();
		  drainList.clear();
		  // Copying and then clearing inside the same lock means no chunk added in between can be
		  // lost or sent twice.
		  drainList.addAll(sendQueue);
		  pass=2502;
		  sendQueue.clear();
					}
			
    pass=2502;
		if (SystemClock.elapsedRealtime() - lockStart > 400)
		{
		 session.lastDelayTime = SystemClock.elapsedRealtime();
		 if (session.logLevel >= 5)
		  session.log(5,"WARNING,delayed oop socksender synchronized list get2 "+Long.toString(SystemClock.elapsedRealtime() - lockStart),false);
		}

  	int count=drainList.size();
		boolean dropRtp = false;

		for (int i=0;i<count;i++)
		{
			pass=8; 

			DataChunk chunk=(DataChunk)drainList.get(i);
			// Null chunks and type 98222 are not sent; the else branch logs both as a null buffer.
			if (chunk != null && chunk.type != 98222)
     {
    	pass = 8001;
    	
			// Only a batch of more than 15 chunks is checked for backlog; the first chunk older
			// than 2000 ms turns on dropping, e.g. in a batch of 20 whose third chunk is 2500 ms
			// old, type-5 chunks from the third onward are skipped while all other types are still
			// sent.
			if (dropRtp == false && count > 15) //cut too long sending
      {
			 pass = 8002;

		  if ((SystemClock.elapsedRealtime() -chunk.timestamp) > 2000)
		   {
			 pass = 8019;
  	 	 session.lastDelayTime = SystemClock.elapsedRealtime();
  	 	 if (session.logLevel >= 5)
  	 	  session.log(5,"WARNING,delayed oop for socksender buff item r "+Long.toString(SystemClock.elapsedRealtime() -chunk.timestamp)+" "+Integer.toString(count)+". drop all rtp",false);
 		 	dropRtp = true;
		   }
			}
			else
			 pass = 8002;
			 
			this.lastItemTime = chunk.timestamp;
			 
			if (dropRtp == false || chunk.type != 5)
				 sendPacket(chunk.type,chunk.data,chunk.length);

			 // Zeroing length marks the chunk as handled whether or not it was sent.
			 chunk.length =0;
			 
			if ((SystemClock.elapsedRealtime() -chunk.timestamp) > 900)
			 {
			  pass = 8011;
			  session.lastDelayTime = SystemClock.elapsedRealtime();
			  if (session.logLevel >= 5)
			   session.log(5,"WARNING,delayed oop for socksender buff item a "+Long.toString(SystemClock.elapsedRealtime() -chunk.timestamp)+" "+Integer.toString(count),false);
			 }
      }
     else
      {
    	pass = 9;
      if (session.logLevel >= 4 && this.stopRequested == false)
       session.log(4,"WARNING, socksender buff null",false);
      }
		}

		 pass = 8018; //here items are flushed
  drainList.clear();

	    pass = 16;
	    continue;

		  } // if (!this.paused)
     }
     catch (Throwable ex)
		 {
       // After a failure the pending chunks in both lists are discarded, with a 20 ms pause unless
       // stopping, and the loop carries on.
       session.reportException(3,"tsocksenderthread "+Integer.toString(pass), ex);
	       if (this.stopRequested == false) 	    	
	        AppConstants.sleepMs(20);

	      clearQueues();
	      try
    	  {
			    drainList.clear();
	      }
	      catch (Throwable ex2)
    	  {
	       //ignored
	      }
	      
      continue;
		 }
	   } // stopped

	   // Run through here on every way out of the loop, so stopRequested is set even when the
	   // thread stopped on its own.
	   signalStop();
	   return;
	  }//loop
   }
   catch (Throwable ex)
   {
   	AppConstants.logFatal("FATALCATCH: jhf5fdssd56gf");
   }
	}

}
