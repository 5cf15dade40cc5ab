/*
 * OK handler of the callback dialog. It requires a source number of at least two characters and
 * sends a callback request to ConfigValues.callbackUri. When the URI contains the [BNUM]
 * placeholder, a destination of at least two characters is also required and passed along. Each
 * outcome ends in a long, vertically centered toast with either a confirmation or a prompt for the
 * missing number.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.velterel.mizucall.R;

import androidx.appcompat.widget.ConfigValues;

public final class CallbackOkListener implements DialogInterface.OnClickListener
{
    public final EditText sourceNumber;
    public final Activity activity;
    public final EditText destinationNumber;

    public CallbackOkListener(EditText sourceNumber, Activity activity, EditText destinationNumber)
    {
        this.sourceNumber=sourceNumber;
        this.activity=activity;
        this.destinationNumber=destinationNumber;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppCore.getInstance().log(5,"EVENT, phone Callback ok onclick");
        String source = sourceNumber.getText().toString();
        // Fewer than two characters, including empty input, sends nothing and prompts for the
        // source.
        if (source != null && source.length() >= 2 )
        {
            // indexOf must be above 0, so a URI that starts with [BNUM] (index 0) takes the
            // source-only branch.
            if (ConfigValues.callbackUri.indexOf("[BNUM]") > 0)
            {
                String destination = destinationNumber.getText().toString();
                if (destination != null && destination.length() >= 2)
                {
                    // The request passes the source and destination as separate arguments next to
                    // the URI.
                    AppCore.getInstance().sendRequest(ConfigValues.callbackUri, "", source, destination, "", "phone_callback");
                    Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.callback_msg1), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    // Only this branch stores the source as the last callback number; the
                    // source-only branch does not.
                    AppCore.getInstance().setSetting("last_callback_nr", source);
                } else
                {
                    // No request is sent here; the toast prompts for a destination.
                    Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.callback_dst_label), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            } else {
                AppCore.getInstance().sendRequest(ConfigValues.callbackUri, "", source, "", "", "phone_callback");
                Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.callback_msg1), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.callback_src_label), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }
}
