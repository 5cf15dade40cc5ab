package app.ui;

import android.content.DialogInterface;

import androidx.recyclerview.widget.b_2;

/**
 * Cancel handler whose only action is the b_2.b call with this event text.
 */
public final class ClearHistoryCancelListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        b_2.b(dialog, 5, "EVENT, chat ClearHistoryAlert cancel onclick");
    }
}
