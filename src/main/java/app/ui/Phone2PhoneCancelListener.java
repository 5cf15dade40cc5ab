package app.ui;

import android.content.DialogInterface;

import androidx.recyclerview.widget.CancelLog;

/**
 * Cancel handler whose only action is the CancelLog.logAndCancel call with this event text.
 */
public final class Phone2PhoneCancelListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        CancelLog.logAndCancel(dialog, 5, "EVENT, phone Phone2Phone cancel onclick");
    }
}
