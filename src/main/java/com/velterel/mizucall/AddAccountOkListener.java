/*
 * Runs when the add or edit dialog's OK button is pressed. It validates the fields the show
 * listener handed over and returns early with a toast, leaving the dialog open, when server, login
 * or password fails. Otherwise it clears every entry's active flag and writes the account, in
 * place for an edit or through AppCore.addAccount for a new one. It then rebuilds the global
 * settings, either resetting to defaults while keeping a set of profile values or blanking the
 * previous credentials, writes this account's values, saves them to a new settings file and
 * reloads. Finally it refreshes the Accounts list, finishes the screen unless the first account is
 * being added, and closes the dialog.
 */
package com.velterel.mizucall;

import android.view.View;

import app.tasks.AppConstants;

import java.util.concurrent.ConcurrentHashMap;

import app.ui.AppCore;

public final class AddAccountOkListener implements View.OnClickListener
{
    /**
     * Holds the dialog, its field views, isEdit and position; all input is read through it at
     * press time.
     */
    public final AddAccountDialogShowListener dialogListener;

    public AddAccountOkListener(AddAccountDialogShowListener dialogListener)
    {
        this.dialogListener = dialogListener;
    }

    @Override
    public final void onClick(View view)
    {
        try {

            AppCore.getInstance().log(5, "EVENT, accounts AddAccount ok onclick");

            // Every field is trimmed, so a value of only spaces counts as empty.
            String theFriendlyName = dialogListener.friendlyNameField.getText().toString().trim();
            String theServer = dialogListener.serverField.getText().toString().trim();
            String theUsername = dialogListener.usernameField.getText().toString().trim();
            String thePassword = dialogListener.passwordField.getText().toString().trim();
            String theRegival = dialogListener.regivalField.getText().toString().trim();

            // The server is checked only while its field is visible; fewer than 3 characters
            // counts as missing.
            if ((dialogListener.serverField.getVisibility() == View.VISIBLE) && ((theServer == null) || (theServer.length() < 3)))
            {
                //since the server dialog box is enabled, it means we dont have the server address, which means we need to get it!
                //so we do that now:

                // get from username:

                if ((theUsername != null) && (theUsername.contains("@")))
                {
                    // The text after the last "@" of the login is taken as server, e.g. login
                    // "bob@pbx1" gives server "pbx1"; the login itself keeps the "@".
                    theServer = theUsername.substring(theUsername.lastIndexOf('@') + 1);
                }

                // Returning here skips the dialog.cancel at the end, so the dialog stays open for
                // correction.
                if ((theServer == null) || (theServer.length() < 3))
                {
                    dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.dialog_ac_srv_msg));

                    return;
                }
            }

            int minUsernameLength = 1;

            // With isLongUsernameRequired the minimum login length becomes 3 characters.
            if (AppCore.getInstance().isLongUsernameRequired())
            {
                minUsernameLength = 3;
            }

            // An empty login and a too-short login each show their own message and return, keeping
            // the dialog open.
            if ((theUsername == null) || (theUsername.length() < 1))
            {
                dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.err_msg_4));
                return;
            }
            else if (theUsername.length() < minUsernameLength)
            {
                dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.err_msg_9) + " " + Integer.toString(4));
                return;
            }

            if (! AppCore.isValidUsername(theUsername))
            {
                dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.err_msg_10));
                return;
            }

            // A login containing "@" only triggers a warning and is saved as typed.
            if (theUsername.contains("@"))
            {
                dialogListener.accounts.showToast("The username should not contain the server part.");
            }

            // The pattern allows 2 to 120 letters, digits and the characters @*._- only; anything
            // else, including a one-character login, shows a warning but the save continues.
            if (! theUsername.matches("^[A-Za-z0-9@*._-]{2,120}$"))
            {
                //no need to return, but just add a note letting the user know the username contains special chars, just that.
                dialogListener.accounts.showToast("The username contains special characters which might not be allowed by your SIP server");
            }

            // A password is required; an empty one returns with the dialog open.
            if ((thePassword == null) || (thePassword.length() < 1))
            {
                dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.err_msg_5));
                return;
            }

            // An empty interval, or one isNumeric rejects other than "-1", is stored as "-1"; e.g.
            // "abc" becomes "-1".
            if ((theRegival.length() < 1) || (( ! AppCore.isNumeric(theRegival)) && (!theRegival.equals("-1"))))
            {
                theRegival = "-1";
            }


            String theCallerId = dialogListener.callerIdField.getText().toString().trim();
            String theDisplayName = dialogListener.displayNameField.getText().toString().trim();
            String theProxyAddress = dialogListener.proxyField.getText().toString().trim();
            String theRealm = dialogListener.realmField.getText().toString().trim();

            // A new settings file name is made on every save, edits included: login "bob" gives
            // "softphonesettings_", the unique timestamp, then "_bob"; an edit writes it into slot
            // 2.
            String newFileName = "softphonesettings_" + Long.toString(AppConstants.uniqueTimestamp()) + "_" + theUsername;

            // Every entry loses its active flag before the saved entry is written.
            if (AppCore.accounts != null)
            {
                for (int i = 0; i < AppCore.accounts.size(); i++)
                {
                    AppCore.accounts.get(i).set(1, "false");
                }
            }

            // A blank friendly name becomes login@server, e.g. "bob" on "pbx1" gives "bob@pbx1".
            if ((theFriendlyName == null) || (theFriendlyName.trim().length() < 1))
            {
                theFriendlyName = theUsername + "@" + theServer;
            }

            // On edit all slots 0 to 14 are rewritten: the entry becomes active and enabled, slot
            // 3 gets the fixed call-log name and slots 12 to 14 are emptied.
            if (dialogListener.isEdit && (AppCore.accounts != null) && (AppCore.accounts.get(dialogListener.position) != null))
            {
                AppCore.accounts.get(dialogListener.position).set(0, theUsername);
                AppCore.accounts.get(dialogListener.position).set(1, "true");
                AppCore.accounts.get(dialogListener.position).set(2, newFileName);
                AppCore.accounts.get(dialogListener.position).set(3, "softphonecalllog");
                AppCore.accounts.get(dialogListener.position).set(4, thePassword);
                AppCore.accounts.get(dialogListener.position).set(5, theServer);
                AppCore.accounts.get(dialogListener.position).set(6, theFriendlyName);
                AppCore.accounts.get(dialogListener.position).set(7, "true");
                AppCore.accounts.get(dialogListener.position).set(8, theRegival);
                AppCore.accounts.get(dialogListener.position).set(9, theProxyAddress);
                AppCore.accounts.get(dialogListener.position).set(10, theRealm);
                AppCore.accounts.get(dialogListener.position).set(11, theCallerId);
                AppCore.accounts.get(dialogListener.position).set(12, "");
                AppCore.accounts.get(dialogListener.position).set(13, "");
                AppCore.accounts.get(dialogListener.position).set(14, "");
            }
            else
            {
                AppCore.addAccount(theUsername, newFileName, "softphonecalllog", thePassword, theServer, theFriendlyName, theRegival, theProxyAddress, theRealm, theCallerId);
            }

            // Flags the screen so its onPause reloads settings and the call log.
            Accounts.markChanged(dialogListener.accounts);

            //now save changes to the settings
            boolean newClone = dialogListener.cloneCheckBox.isChecked();

            // These hold the values carried across a settings reset when cloning is off; they stay
            // empty otherwise.
            String auliansw = "";
            String auliansw2 = "";

            String allcallcount = "";
            String currtunneledcall = "";
            String appNameTemp = "";
            String profilepicture = "";
            String displayname = "";
            String email = "";
            String profilestatustext = "";
            String presencestatus = "";
            String share_location = "";
            String theme = "";
            String logT = "";
            String loglevel = "";


            // The listed values are read first, then the settings map is replaced and refilled
            // with defaults, and each kept value is written back below.
            if (! newClone) //clear existing values, and copy from default settings
            {
                //keep these values across the settings reset
                auliansw = AppCore.getInstance().getSetting("auliansw", false);
                auliansw2 = AppCore.getInstance().getSetting("auliansw2", false);

                allcallcount = AppCore.getInstance().getSetting("allcallcount", false);
                currtunneledcall = AppCore.getInstance().getSetting("currtunneledcall", false);
                appNameTemp = AppCore.getInstance().getAppName();
                profilepicture = AppCore.getInstance().getSetting("profilepicture", false);
                displayname = AppCore.getInstance().getSetting("displayname", false);
                email = AppCore.getInstance().getSetting("email", false);
                profilestatustext = AppCore.getInstance().getSetting("profilestatustext", false);
                presencestatus = AppCore.getInstance().getSetting("presencestatus", false);
                share_location = AppCore.getInstance().getSetting("share_location", false);
                theme = AppCore.getInstance().getSetting("theme", false);
                // An empty theme falls back to the default theme's name when defaultThemeIndex is
                // above 0; otherwise it stays empty.
                if (theme.length() < 1)
                {
                    int defaultTheme = AppConstants.defaultThemeIndex;
                    if (defaultTheme > 0)
                    {
                        theme = AppConstants.getThemeName(defaultTheme);
                    }
                }
                logT = AppCore.getInstance().getSetting("log", false);
                loglevel = AppCore.getInstance().getSetting("loglevel", false);


                // The map is emptied and replaced before initializeSettings refills it with defaults.
                synchronized(AppCore.settingsMap) {
                    AppCore.settingsMap.clear();
                    AppCore.settingsMap = null;
                    AppCore.settingsMap = new ConcurrentHashMap<>();
                }
                Settings.initializeSettings(Accounts.instance, false);


                // Each write goes to AppCore's setting and, when a Settings screen is open, the
                // same value through its saveParameter.
                AppCore.getInstance().setSetting("auliansw", auliansw);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("auliansw", auliansw);
                }


                AppCore.getInstance().setSetting("auliansw2", auliansw2);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("auliansw2", auliansw2);
                }



                AppCore.getInstance().setSetting("allcallcount", allcallcount);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("allcallcount", allcallcount);
                }


                AppCore.getInstance().setSetting("currtunneledcall", currtunneledcall);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("currtunneledcall", currtunneledcall);
                }

                AppCore.getInstance().setSetting("app_name", appNameTemp);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("app_name", appNameTemp);
                }

                AppCore.getInstance().setSetting("profilepicture", profilepicture);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("profilepicture", profilepicture);
                }

                AppCore.getInstance().setSetting("displayname", displayname);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("displayname", displayname);
                }

                AppCore.getInstance().setSetting("email", email);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("email", email);
                }

                AppCore.getInstance().setSetting("profilestatustext", profilestatustext);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("profilestatustext", profilestatustext);
                }

                AppCore.getInstance().setSetting("presencestatus", presencestatus);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("presencestatus", presencestatus);
                }

                AppCore.getInstance().setSetting("share_location", share_location);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("share_location", share_location);
                }

                AppCore.getInstance().setSetting("theme", theme);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("theme", theme);
                }

                AppCore.getInstance().setSetting("log", logT);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("log", logT);
                }

                AppCore.getInstance().setSetting("loglevel", loglevel);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("loglevel", loglevel);
                }

            }
            else
            {
                // With cloning on, the current settings stay, but login, caller id, password, both
                // server settings and proxy are blanked so the previous account's values do not
                // carry over.
                AppCore.getInstance().setSetting("sipusername", "");
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("sipusername", "");
                }

                AppCore.getInstance().setSetting("username", "");
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("username", "");
                }

                AppCore.getInstance().setSetting("password", "");
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("password", "");
                }

                AppCore.getInstance().setSetting("serveraddress_user", "");
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("serveraddress_user", "");
                }

                AppCore.getInstance().setSetting("serveraddress_orig", "");
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("serveraddress_orig", "");
                }

                AppCore.getInstance().setSetting("proxyaddress", "");
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("proxyaddress", "");
                }
            }


            // The server setting is written only with a non-empty server; an empty one keeps what
            // the branch above left.
            if (theServer.length() > 0)
            {
                AppCore.getInstance().setSetting("serveraddress_user", theServer);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("serveraddress_user", theServer);
                }
            }

            AppCore.getInstance().setSetting("sipusername", theUsername);
            if (Settings.instance != null)
            {
                Settings.instance.saveParameter("sipusername", theUsername);
            }

            // The caller id is written here only when non-empty; the block further down may still
            // write it empty.
            if (theCallerId.length() > 0) AppCore.getInstance().setSetting("username", theCallerId);
            if (Settings.instance != null && theCallerId.length() > 0)
            {
                Settings.instance.saveParameter("username", theCallerId);
            }

            AppCore.getInstance().setSetting("password", thePassword);
            if (Settings.instance != null)
            {
                Settings.instance.saveParameter("password", thePassword);
            }

            AppCore.getInstance().setSetting("registerinterval", theRegival);

            if (Settings.instance != null)
            {
                Settings.instance.saveParameter("registerinterval", theRegival);
            }


            // With cloning on and the advanced area open, each advanced value is written even when
            // empty, clearing the setting; otherwise only non-empty values overwrite. Example:
            // cloning on, advanced open, realm empty sets "realm" to "".
            if (((dialogListener.cloneCheckBox.isChecked()) && (dialogListener.advancedLayout.getVisibility() == View.VISIBLE)) || (theCallerId.length() > 0))
            {
                AppCore.getInstance().setSetting("username", theCallerId);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("username", theCallerId);
                }
            }

            if (((dialogListener.cloneCheckBox.isChecked()) && (dialogListener.advancedLayout.getVisibility() == View.VISIBLE)) || (theDisplayName.length() > 0))
            {
                AppCore.getInstance().setSetting("displayname", theDisplayName);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("displayname", theDisplayName);
                }
            }

            if (((dialogListener.cloneCheckBox.isChecked()) && (dialogListener.advancedLayout.getVisibility() == View.VISIBLE)) || (theProxyAddress.length() > 0))
            {
                AppCore.getInstance().setSetting("proxyaddress", theProxyAddress);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("proxyaddress", theProxyAddress);
                }
            }

            if (((dialogListener.cloneCheckBox.isChecked()) && (dialogListener.advancedLayout.getVisibility() == View.VISIBLE)) || (theRealm.length() > 0))
            {
                AppCore.getInstance().setSetting("realm", theRealm);
                if (Settings.instance != null)
                {
                    Settings.instance.saveParameter("realm", theRealm);
                }
            }



            // Settings are saved under the new file name first, then AppCore's current settings
            // file is loaded back.
            AppCore.saveSettingsFile(newFileName);

            AppCore.getInstance().log(5, "EVENT, Accounts Settings saved to file");

            AppCore.loadSettingsFile(1, AppCore.getInstance().getSettingsFileName());


            dialogListener.accounts.refreshList(0);

            if (dialogListener.isEdit)
            {
                dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.accounts_saved));
            }
            else
            {
                dialogListener.accounts.showToast(dialogListener.accounts.getResources().getString(R.string.accounts_created));
            }

            // An open Settings screen's page size is reset to 20.
            if (Settings.instance != null)
            {
                Settings.instance.pageSize = AppCore.parseInt("20", 0);
            }

            PhoneService.registerExPending = 1;

            // The finish check comes before clearing the first-account flag, so saving the first
            // account keeps the screen open while later saves close it.
            if (!Accounts.isAddingFirstAccount(dialogListener.accounts))
            {
                dialogListener.accounts.finish();
            }

            if (AppCore.getAccountCount() > 0)
            {
                Accounts.clearAddingFirstAccount(dialogListener.accounts);
            }

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts AddAccount OK click", t); }

        // Reached after a completed save or a caught exception, but not after a validation return,
        // so only failed validation leaves the dialog open.
        dialogListener.dialog.cancel();
    }
}
