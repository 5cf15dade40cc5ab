/*
 * Requests the CALL_PHONE permission for the activity given at construction by passing it and the
 * number 10 to PermissionHelper; any throwable is logged with that same number instead of being
 * raised.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;

import permission.PermissionHelper;

public final class CallPermissionRunnable implements java.lang.Runnable 
{
    public final Activity activity;
    
    public CallPermissionRunnable (Activity a) 
    {
        activity=a;
    }
    
    public void run()
    {
        try 
        {
            PermissionHelper.requestPermissions(activity,new String[] { Manifest.permission.CALL_PHONE }, 10);
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "request permission inner run: "+Integer.toString(10), e);
        }
    }

}
