package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.View;

import config.AppConstants;

import app.ui.AppCore;

/**
 * Standard choice in the account-type dialog: closes it and requests the number list with type "1"
 * in place of COUNT.
 */
public final class AccountTypeStandardListener implements View.OnClickListener{

	public final AlertDialog dialog;

	public AccountTypeStandardListener(AlertDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.cancel();
		AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType standard onclick");
		boolean flag = AppConstants.CUSTOM_FLAG;
		String uri = "";
		String typeString = "1";
		uri = uri.replace("COUNT", typeString);
		AppCore.getInstance().sendRequest(uri, "", "", "", "", "newuserdid");
	}
}
