package app.ui;

import com.velterel.mizucall.TabAct;

/**
 * Restores the saved registration setting.
 */
public final class ReconnectTask implements Runnable
{
    public ReconnectTask()
    {
    }

    @Override
    public void run()
    {
        // A null register setting throws on equals and is logged by the catch.
        try
        {
            // while registration is off, put back a saved non-zero status once
            if (AppCore.getInstance().getSetting("register", false).equals("0") &&
                    TabAct.savedPresenceStatus != null &&
                    TabAct.savedPresenceStatus.length() > 0 &&
                    !TabAct.savedPresenceStatus.equals("0")) {
                AppCore.getInstance().setSetting("register", TabAct.savedPresenceStatus);
                // An empty saved status fails the length check, so later runs skip the restore.
                TabAct.savedPresenceStatus = "";
            }
        }catch (Throwable e){
            AppCore.getInstance().logError(2,"phone ReconnectTask inner run", e);
        }
    }
}
