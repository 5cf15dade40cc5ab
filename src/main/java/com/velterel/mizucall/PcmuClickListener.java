/*
 * Keeps the passed-in codecValues array in step with the PCMU checkbox. Checking writes "1" into a
 * free slot and unchecks the paired box; unchecking clears "1".
 */
package com.velterel.mizucall;

import android.view.View;
import android.widget.CheckBox;

import app.ui.AppCore;

public final class PcmuClickListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public final CheckBox otherCheckBox;
    public final String[] codecValues;

    public PcmuClickListener(CheckBox checkBox, CheckBox otherCheckBox, String[] codecValues){
        this.checkBox = checkBox;
        this.otherCheckBox = otherCheckBox;
        this.codecValues = codecValues;
    }
    @Override
    public final void onClick(View view) {
        AppCore.getInstance().log(5, "EVENT, settings onListItemClick 3 pcmu");
        if (checkBox.isChecked()) {
            // setChecked calls no click listener, so the paired box's entry, if any, is not
            // removed from codecValues here.
            otherCheckBox.setChecked(false);
            // free the first "-1" placeholder, then put this codec into the first empty slot
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("-1")) {
                    codecValues[idx] = "";
                    break;
                }
            }
            // Example: {"-1","-1"} becomes {"","-1"} above and {"1","-1"} here; an array with no
            // "-1" and no "" is left unchanged.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].length() < 1) {
                    codecValues[idx] = "1";
                    break;
                }
            }
        } else {
            // Only the first "1" is blanked, to "" rather than "-1"; a null element would throw on
            // equals.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("1")) {
                    codecValues[idx] = "";
                    break;
                }
            }
        }
    }
}
