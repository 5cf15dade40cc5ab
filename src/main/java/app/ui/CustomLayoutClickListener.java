/*
 * Click handler that opens TabAct's presence selector; it does nothing when no TabAct instance
 * exists and logs any throwable at level 3.
 */
package app.ui;

import android.view.View;

import com.velterel.mizucall.TabAct;

public final class CustomLayoutClickListener implements android.view.View.OnClickListener 
{   
    public void onClick(View v) 
    {
        try
        {
            if (TabAct.instance==null) return;
        	TabAct.instance.showPresenceSelector();
        }
        catch(Throwable e)
        {
            AppCore.getInstance().logException(3, "set onclick for view" + " customLayout", e);
        }
    } 
}
