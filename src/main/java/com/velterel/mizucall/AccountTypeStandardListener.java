/*
 * Click handler for the standard account-type button: it cancels the dialog it was given, logs the
 * click and sends a request tagged "newuserdid", the tag that NewUserSignup.httpResponseHandler
 * checks for.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.view.View;

import app.ui.AppCore;

public final class AccountTypeStandardListener implements View.OnClickListener{

	public final AlertDialog dialog;

	public AccountTypeStandardListener(AlertDialog dialog){
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.cancel();
		AppCore.getInstance().log(5, "EVENT, newusersignup ChooseAccountType standard onclick");
		String uri = "";
		uri = uri.replace("COUNT", "1");
		AppCore.getInstance().sendRequest(uri, "", "", "", "", "newuserdid");
	}
}
