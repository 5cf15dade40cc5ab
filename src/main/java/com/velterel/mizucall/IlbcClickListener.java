/*
 * Keeps the passed-in codecValues array in step with the iLBC checkbox. Checking unchecks the
 * paired box and places "4" in a free slot; unchecking blanks "4".
 */
package com.velterel.mizucall;

import android.view.View;
import android.widget.CheckBox;

import app.ui.AppCore;

public final class IlbcClickListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public final CheckBox otherCheckBox;
    public final String[] codecValues;

    public IlbcClickListener(CheckBox checkBox, CheckBox otherCheckBox, String[] codecValues){
        this.checkBox = checkBox;
        this.otherCheckBox = otherCheckBox;
        this.codecValues = codecValues;
    }
    @Override
    public final void onClick(View view) {
        AppCore.getInstance().log(5, "EVENT, settings onListItemClick 6 ilbc");
        if (checkBox.isChecked()) {
            // This runs no click listener on the paired box, so any array entry for that box stays
            // as it is.
            otherCheckBox.setChecked(false);
            // free the first "-1" placeholder, then put this codec into the first empty slot
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("-1")) {
                    codecValues[idx] = "";
                    break;
                }
            }
            // The first empty slot can lie before the freed one: {"1","","-1"} becomes {"1","",""
            // } above, then {"1","4",""} here.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].length() < 1) {
                    codecValues[idx] = "4";
                    break;
                }
            }
        }else{
            // Only the first "4" is cleared, and it is left as "", not "-1"; a null element would
            // throw here.
            for (int idx=0;idx<codecValues.length;idx++) {
                if (codecValues[idx].equals("4")) {
                    codecValues[idx] = "";
                    break;
                }
            }
        }
    }
}
