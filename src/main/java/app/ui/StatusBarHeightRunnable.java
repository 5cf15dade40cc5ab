/*
 * Measures the status bar height in pixels and stores it as the statusbarheight setting. It reads
 * the top of the window's visible frame and, when that is below 1, falls back to the system
 * status_bar_height dimension.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Rect;

public final class StatusBarHeightRunnable implements java.lang.Runnable 
{
	public final AppCore core;
    public final Activity activity;
    
    public StatusBarHeightRunnable (AppCore core, Activity activity) 
    {
        this.core = core;
        this.activity=activity;
    }
    
    public void run()
    {
        int result=0;
 	    int resourceId=0;
        try 
        {
        	Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
	        int top=rect.top;
	        if (top<1)
	        {	
            	resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            	if (resourceId > 0) top = activity.getResources().getDimensionPixelSize(resourceId);
	        }
	        // A negative top leaves result at 0; the setting is written after the catch, so 0 is
	        // saved even when measuring throws.
	        if (top>=0) result=top;
        }
        catch(Throwable e)
        {
            core.logException(2, "commongui GetStatusBarHeight inner", e);
        }
        
        core.setSetting("statusbarheight",Integer.toString(result));               
    }

}
