/*
 * Runnable that sends a file through the running service's SIP stack when the connection state
 * allows it; it returns silently when the service, the stack or the engine is missing.
 */
package app.ui;

import app.tasks.AppConstants;

import com.lanmelio.mizudroid.sipstack.SipStack;

public final class SendFileRunnable implements Runnable {
        public final String fileName,remoteName;
        public SendFileRunnable(String fileName,String remoteName) {
            this.fileName=fileName;
            this.remoteName=remoteName;
        }
    	@Override
    	public final void run() {
    		try {
    			if (com.velterel.mizucall.PhoneService.instance==null || com.velterel.mizucall.PhoneService.instance.sipStack==null) return;
                final SipStack sipStack=com.velterel.mizucall.PhoneService.instance.sipStack;
    			if (sipStack.engine!=null) {
	    			// lastActivity is reset to 0 even when the send is then skipped.
	    			if (sipStack.engine.config!=null) sipStack.engine.config.lastActivity=0;
	    			// Connection state values 0 and 2 end the run without sending.
	    			if (AppConstants.connectionState==2 || AppConstants.connectionState==0) return;
    				if (sipStack.engine.config!=null) sipStack.engine.config.lastActivity=0;
	    			if (AppConstants.connectionState!=2 && AppConstants.connectionState!=0) sipStack.engine.sendFile(1, fileName, "", remoteName, -1);
    			}
          } catch (Throwable e) { AppCore.getInstance().logException(2,"SendFileRun",e); }
    	}
    }
