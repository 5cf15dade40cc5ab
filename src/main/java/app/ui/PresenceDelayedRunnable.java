/*
 * When run, sets TabAct's presence with an empty value and the StartPresence tag, but only if
 * TabAct exists and AppCore reports presence available; throwables are logged.
 */
package app.ui;

import com.velterel.mizucall.PhoneService;
import com.velterel.mizucall.TabAct;

public final class PresenceDelayedRunnable implements java.lang.Runnable 
{
    public PresenceDelayedRunnable() {}
    
    public void run()
    { 
   		try
    	{
            if (TabAct.instance!=null && AppCore.getInstance().isPresenceAvailable()) TabAct.instance.setSelectedPresence("","StartPresence");	        
        }
        catch(Throwable e)
        { 
            AppCore.getInstance().logException(2, "handlerPresDelayed", e); 
        }
    }
}
