/*
 * Keeps the passed-in codecValues array in step with the Opus checkbox. A check unchecks the
 * paired box and writes "10" into a free slot; an uncheck blanks "10".
 */
package com.velterel.mizucall;

import android.view.View;
import android.widget.CheckBox;

import app.ui.AppCore;

public final class OpusClickListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public final CheckBox otherCheckBox;
    public final String[] codecValues;

    public OpusClickListener(CheckBox checkBox, CheckBox otherCheckBox, String[] codecValues){
        this.checkBox = checkBox;
        this.otherCheckBox = otherCheckBox;
        this.codecValues = codecValues;
    }
    @Override
    public final void onClick(View view) {
        AppCore.getInstance().log(5, "EVENT, settings onListItemClick 10 opus");
        if (checkBox.isChecked()) {
            // Unchecking the paired box this way fires no click listener, so its own entry in
            // codecValues, if any, remains.
            otherCheckBox.setChecked(false);
            // free the first "-1" placeholder, then put this codec into the first empty slot
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("-1")) {
                    codecValues[idx] = "";
                    break;
                }
            }
            // Example: {"-1","-1"} becomes {"","-1"} above and {"10","-1"} here; if the array
            // holds no "-1" and no "", nothing is added.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].length() < 1) {
                    codecValues[idx] = "10";
                    break;
                }
            }
        }else{
            // Only the first "10" is removed, and it turns into "" rather than "-1"; elements must
            // not be null.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("10")) {
                    codecValues[idx] = "";
                    break;
                }
            }
        }
    }
}
