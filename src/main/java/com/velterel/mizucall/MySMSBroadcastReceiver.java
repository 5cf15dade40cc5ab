/*
 * Receives SMS Retriever broadcasts. On success it takes the text after the first colon, trims it,
 * and places it in the SmsCodeVerify code field while that screen is open. A timeout is only
 * logged, and other status codes are ignored.
 */
package com.velterel.mizucall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import app.ui.AppCore;

public class MySMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();

            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String smsText = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);

                    if (smsText == null)
                        smsText = "";

                    AppCore.getInstance().log(2, "WARNING, MySMSBroadcastReceiver SUCCESS");

                    // the code follows the first colon
                    if (smsText.indexOf(":") > 0) {
                        // For "Code: 1234", the text after the colon is " 1234", which trims to
                        // "1234". A colon at position 0, as in ":1234", fails the > 0 check, so
                        // nothing is filled in.
                        smsText = smsText.substring(smsText.indexOf(":") + 1);

                        if (smsText == null)
                            smsText = "";

                        //fill in the received code

                        smsText = smsText.trim();

                        // The field is filled only while the activity instance exists, has its
                        // field, and is not finishing.
                        if (SmsCodeVerify.instance != null && SmsCodeVerify.instance.codeField != null && !SmsCodeVerify.instance.isFinishing()) {
                            SmsCodeVerify.instance.codeField.setText(smsText);
                        }
                    }

                    break;

                case CommonStatusCodes.TIMEOUT:
                    // A timeout only writes a log line and leaves the code field untouched.
                    AppCore.getInstance().log(2, "WARNING, MySMSBroadcastReceiver TIMEOUT");

                    break;
            }
        }
    }
}
