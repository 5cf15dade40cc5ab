/*
 * Keeps the passed-in codecValues array in step with the GSM checkbox. Checking writes "3" into a
 * free slot and unchecks the paired box; unchecking clears "3".
 */
package com.velterel.mizucall;

import android.view.View;
import android.widget.CheckBox;

import app.ui.AppCore;

public final class GsmClickListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public final CheckBox otherCheckBox;
    public final String[] codecValues;

    public GsmClickListener(CheckBox checkBox, CheckBox otherCheckBox, String[] codecValues){
        this.checkBox = checkBox;
        this.otherCheckBox = otherCheckBox;
        this.codecValues = codecValues;
    }
    @Override
    public final void onClick(View view) {
        AppCore.getInstance().log(5, "EVENT, settings onListItemClick 5 gsm");
        if (checkBox.isChecked()) {
            // setChecked runs no click listener, so any entry the paired box has in codecValues is
            // not removed here.
            otherCheckBox.setChecked(false);
            // free the first "-1" placeholder, then put this codec into the first empty slot
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("-1")) {
                    codecValues[idx] = "";
                    break;
                }
            }
            // Example: {"1","-1","-1"} becomes {"1","","-1"} above and {"1","3","-1"} here; with
            // no "-1" and no empty slot, nothing is written.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].length() < 1) {
                    codecValues[idx] = "3";
                    break;
                }
            }
        }else{
            // Only the first "3" is blanked, to "" rather than "-1"; every element must be
            // non-null, because equals and length are called on each.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("3")) {
                    codecValues[idx] = "";
                    break;
                }
            }
        }
    }
}
