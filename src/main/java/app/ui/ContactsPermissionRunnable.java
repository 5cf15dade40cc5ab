/*
 * Asks for READ_CONTACTS and WRITE_CONTACTS together through PermissionHelper on TabAct's static
 * instance, passing 17, and logs any throwable with that number instead of raising it.
 */
package app.ui;

import android.Manifest;

import com.velterel.mizucall.TabAct;

import permission.PermissionHelper;

public final class ContactsPermissionRunnable implements java.lang.Runnable
{
 	public void run()
 	{
        try 
        {
            PermissionHelper.requestPermissions(TabAct.instance, new String[] { Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS }, 17);
	    }
        catch(Throwable e)
        {
	        AppCore.getInstance().logException(2, "request permission inner run: "+Integer.toString(17), e);

        }
    }
}
