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
                    TabAct.savedRegister != null &&
                    TabAct.savedRegister.length() > 0 &&
                    !TabAct.savedRegister.equals("0")) {
                AppCore.getInstance().setSetting("register", TabAct.savedRegister);
                // An empty saved status fails the length check, so later runs skip the restore.
                TabAct.savedRegister = "";
            }
        }catch (Throwable e){
            AppCore.getInstance().logException(2,"phone ReconnectTask inner run", e);
        }
    }
}
