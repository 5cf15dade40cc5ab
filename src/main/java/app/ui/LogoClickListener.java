/*
 * Click handler for the logo that opens TabAct's presence selector, the same action as
 * CustomLayoutClickListener; it returns early without a TabAct instance and logs throwables.
 */
package app.ui;

import android.view.View;

import com.velterel.mizucall.TabAct;

public final class LogoClickListener implements android.view.View.OnClickListener 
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
            AppCore.getInstance().logException(3, "set onclick for view" + " logoLayout", e);
        }
    } 
}
