/*
 * Runs the account completeness check against static flags in TabAct: the check proceeds only
 * while no alert is locked and the state is below 2, and any later run does nothing. It warns when
 * the configured account field is empty, or otherwise when both SIP username and password are
 * empty. Each warning dialog is limited by its own persisted display counter.
 */
package app.ui;

import app.tasks.AppConstants;

import com.velterel.mizucall.R;
import com.velterel.mizucall.TabAct;

import androidx.appcompat.widget.ConfigValues;

/**
 * Account check that runs its prompts at most once. accountCheckState goes to 1 on a run with
 * pending permission requests and to 2 when the check runs.
 */
public final class AccountCheckTask implements Runnable
{
    public final PhoneFragment phoneFragment;

    public AccountCheckTask(PhoneFragment phoneFragment)
    {
        this.phoneFragment=phoneFragment;
    }

    @Override
    public void run()
    {
        try
        {
            //check for pre-missed minimum account information
            if (!AppConstants.accountCheckDisabled && TabAct.alertLock < 1 && TabAct.accountCheckState < 2)
            {
                // Set before any check or dialog, so a later run, or a run after an exception,
                // does not repeat the check.
                TabAct.accountCheckState = 2;
                boolean show_alert = false;
                // useAltAccountField decides whether altAccount or accountUser is the required
                // field.
                if (AppConstants.useAltAccountField)
                {
                    if (ConfigValues.altAccount == null || ConfigValues.altAccount.length() <= 0) {
                        show_alert = true;
                    }
                }
                else {
                    if (ConfigValues.accountUser == null || ConfigValues.accountUser.length() <= 0) {
                        show_alert = true;
                    }
                }
                // The stored counter is set to 1 before the dialog shows, so this warning appears
                // at most once while that setting persists.
                if (show_alert && AppCore.getInstance().getIntSetting("directcalls_popup_display_count", 0, false) < 1)
                {
                    AppCore.getInstance().setSetting("directcalls_popup_display_count", "1");
                    AppCore.getInstance().showMessageDialog(phoneFragment.getActivity(),phoneFragment.getResources().getString(R.string.warning),phoneFragment.getResources().getString(R.string.warning_msg_1), true);
                }
                // The second warning is considered only when the first check passed and both ConfigValues.sipUsername
                // and ConfigValues.password are empty.
                if (!show_alert)
                {
                    if ((ConfigValues.sipUsername == null || ConfigValues.sipUsername.length() <= 0) && (ConfigValues.password == null || ConfigValues.password.length() <= 0)) {
                        // Same once-only rule with its own counter, independent of the first
                        // warning.
                        if (AppCore.getInstance().getIntSetting("userpwd_popup_display_count", 0, false) < 1)
                        {
                            AppCore.getInstance().setSetting("userpwd_popup_display_count", "1");
                            AppCore.getInstance().showMessageDialog(phoneFragment.getActivity(),phoneFragment.getResources().getString(R.string.warning),phoneFragment.getResources().getString(R.string.warning_msg_3), true);
                        }
                    }
                }
            }
            else if (!AppConstants.accountCheckDisabled && TabAct.accountCheckState < 1)
            {
                TabAct.accountCheckState = 1;
            }
        }catch (Throwable e){
           // Every Throwable is logged at level 2, so run never throws to its caller.
           AppCore.getInstance().logException(2,"phone CheckAccount", e);
        }
    }
}
