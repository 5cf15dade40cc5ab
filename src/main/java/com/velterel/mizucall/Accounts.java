/*
 * A list screen over AppCore.accounts, where each entry is a list of strings indexed by slot: 0
 * login, 1 active flag, 2 settings file, 3 call-log file, 4 password, 5 server, 6 friendly name, 7
 * enabled flag, 8 register interval, 9 proxy, 10 realm, 11 caller id. populateList turns the
 * entries into rows for SpecialAdapter; a tap switches the active account, a long press switches
 * and opens the edit dialog, and the delete handler removes an entry together with its files.
 * Changes are flagged in accountsChanged and acted on in onPause, which saves the accounts and
 * reloads settings and call log. The static instance lets the checkbox and dialog listeners reach
 * the live screen.
 */
package com.velterel.mizucall;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AppCore;

public class Accounts extends ListActivity {

    /**
     * Set by markChanged, SwitchAccount and the delete handler; onPause resets it and only then
     * reloads settings and the call log.
     */
    public boolean accountsChanged = false;
    /**
     * True while the screen was opened with no accounts and the add dialog is up for the first
     * one; it makes that dialog start from current settings and keeps the screen open after OK.
     */
    public boolean addingFirstAccount = false;
    /**
     * Scratch reference to the entry populateList is currently turning into a row.
     */
    public List<String> currentAccount = null;
    /**
     * Backing data for every SpecialAdapter this screen creates; populateList clears and refills
     * it with one map per account in AppCore.accounts order, so a row index is also an account
     * index.
     */
    public final ArrayList<HashMap<String,Object>> rows=new ArrayList<HashMap<String,Object>>();
    public static Accounts instance;

    /**
     * Lets the listener classes raise the change flag on a given screen; onPause acts on it.
     */
    public static void markChanged(Accounts accounts)
    {
        accounts.accountsChanged = true;
    }

    /**
     * Read by the OK listener to decide whether saving should finish this screen.
     */
    public static boolean isAddingFirstAccount(Accounts accounts)
    {
        return accounts.addingFirstAccount;
    }

    /**
     * Called by the OK listener once at least one account exists.
     */
    public static void clearAddingFirstAccount(Accounts accounts)
    {
        accounts.addingFirstAccount = false;
    }

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);

            AppCore.getInstance().registerActivity(this);
            AppCore.getInstance().setupTitle(this, "");

            setContentView(R.layout.accounts_list);

            AppCore.setupWindow(this);

            AppCore.getInstance().applyTheme(this);

            AppCore.getInstance().log(5, "EVENT, accounts created");

            // Published here so AccountCheckBoxListener and the dialog listeners can reach this
            // screen; onDestroy clears it again.
            instance = this;

            //*** buttons ***
            ImageButton addAccountButton;
            addAccountButton = findViewById(R.id.add_account);
            addAccountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, accounts onCreate addaccount onclick");

                        // The position argument is not read when adding, so any value works here.
                        showAccountDialog(false, -5);
                    }
                    catch (Throwable t) { AppCore.getInstance().logException(3, "set onclick for view ggss67jj", t); }
                }
            });

            // Builds the active-account line of the instructions from the first entry whose slot 1
            // is "true"; it stays empty when no entry is active.
            String activeAccountText = "";
            if (AppCore.accounts != null)
            {
                for (int i = 0; i < AppCore.accounts.size(); i++)
                {
                    if (AppCore.accounts.get(i).get(1) != null)
                    {
                        if (AppCore.accounts.get(i).get(1).equals("true"))
                        {
                            activeAccountText = AppCore.accounts.get(i).get(0);

                            // indexOf below 1 means the login has no "@" or starts with one, so
                            // the server is appended for display: login "user1" on server "host1"
                            // shows "user1@host1".
                            if (AppCore.getInstance().isServerConfigurable() && (activeAccountText.indexOf("@") < 1))
                            {
                                activeAccountText = activeAccountText + "@" + AppCore.accounts.get(i).get(5);
                            }
                            break;
                        }
                    }
                }
            }

            TextView txtV;
            txtV = findViewById(R.id.text_instructions);
            txtV.setText(getResources().getString(R.string.accounts_instructions1) + "\n"
                    + getResources().getString(R.string.active_account) + " "
                    + activeAccountText + "\n"
                    + getResources().getString(R.string.accounts_instructions2));

            // Tracks whether this screen is in front: set true in onCreate, onResume and
            // onRestart, false in onPause, onStop and onDestroy.
            PhoneService.accountsVisible = true;

            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, accounts onCreate listview onlongclick edit account");
                        //position index starts at 0

                        SwitchAccount(position);

                        // SwitchAccount runs first so the entry at this position becomes the
                        // active one, because showAccountDialog takes the friendly name from the
                        // active account.
                        showAccountDialog(true, position);
                    }
                    catch (Throwable t) { AppCore.getInstance().logException(2, "accounts OnItemLongClickListener", t); }
                    // Returning true consumes the long press, so onListItemClick does not also
                    // fire for it.
                    return true;
                }
            });


        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "create accounts", t); }
    }


    @Override
    public final void onResume() {
        try {

            super.onResume();

            PhoneService.accountsVisible = true;

            // Coming back to this screen counts as user activity for the phone service.
            PhoneService.lastUserActivityTime = SystemClock.elapsedRealtime();

            // A new adapter over rows is made on each resume; populateList refills rows before the
            // adapter is attached, or opens the add dialog when there are no accounts.
            SpecialAdapter adapter=new SpecialAdapter(this,
                    rows,
                    new String[] { "radio_account", "account_username", "account_enabled" },
                    new int[] { R.id.radio_account, R.id.account_username , R.id.checkbox_account }
            );

            populateList();

            ListView lv = getListView();

            setListAdapter(adapter);

            registerForContextMenu(getListView());

            lv.setTextFilterEnabled(false);


            AppCore.getInstance().log(5, "EVENT, accounts resumed");

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts resume", t); }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Forwards the memory level to the phone service, tagged with this screen's name, only
        // when the service instance exists.
        PhoneService phoneService = PhoneService.instance;
        if (phoneService != null)
        {
            phoneService.trimMemory(level, "accounts");
        }
    }

    @Override
    public final void onStop() {
        try {
            super.onStop();

            PhoneService.accountsVisible = false;

            AppCore.getInstance().log(5, "EVENT, accounts stopped");
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts stop", t); }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts onConfigurationChanged", t); }
    }

    @Override
    public final void onRestart() {
        try {
            super.onRestart();

            PhoneService.accountsVisible = true;

            AppCore.getInstance().log(5, "EVENT, accounts restarted");

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts restart", t); }
    }

    @Override
    public final void onUserInteraction() {
        try
        {
            // Every touch or key on this screen updates the service's lastActivityTime; onResume
            // updates lastUserActivityTime instead.
            PhoneService.lastActivityTime = SystemClock.elapsedRealtime();
        }
        catch (Throwable t)
        {
            AppCore.getInstance().logException(3, "accounts onUserInteraction", t);
        }
    }

    @Override
    public final void onPause() {
        try {
            super.onPause();

            PhoneService.accountsVisible = false;

            // Cleared so first-account handling lasts only while the screen stays in front;
            // populateList sets it again if there are still no accounts on the next resume.
            addingFirstAccount = false;

            // rows is emptied and a fresh adapter attached, so the list holds no rows while
            // paused; onResume rebuilds them.
            SpecialAdapter adapter=new SpecialAdapter(this,
                    rows,
                    new String[] { "radio_account", "account_username", "account_enabled" },
                    new int[] { R.id.radio_account, R.id.account_username , R.id.checkbox_account }
            );

            rows.clear();
            setListAdapter(adapter);

            // The account list is saved on every pause, whether or not anything changed.
            AppCore.saveAccounts();

            if (accountsChanged)
            {
                // Reset before the reload, so an exception below does not cause the reload to run
                // again on the next pause.
                accountsChanged = false;

                // When the settings file AppCore names exists, it is loaded and shown in an open
                // Settings screen; otherwise defaults are created and the username setting is
                // taken from the active entry's login.
                if (AppCore.fileExists(AppCore.getInstance().getSettingsFileName()))
                {
                    AppCore.loadSettingsFile(3, AppCore.getInstance().getSettingsFileName());

                    Settings settings = Settings.instance;
                    if (settings != null)
                    {
                        settings.showStoredSettings();
                    }
                }
                else
                {
                    Settings.initializeSettings(this, false);

                    // Stays empty when no entry is active, which sets the username setting to an
                    // empty string.
                    String activeUsername = "";

                    if (AppCore.accounts != null)
                    {
                        for (int i = 0; i < AppCore.accounts.size(); i++)
                        {
                            if (AppCore.accounts.get(i).get(1).equals("true"))
                            {
                                activeUsername = AppCore.accounts.get(i).get(0);
                                break;
                            }
                        }
                    }

                    AppCore.getInstance().setSetting("username", activeUsername);
                    Settings settings = Settings.instance;
                    if (settings != null)
                    {
                        settings.saveParameter("username", activeUsername);
                    }
                }


                // The call log is reloaded from the call-log file of the account named after the
                // change, and left as it was when that file does not exist.
                if (AppCore.fileExists(AppCore.getInstance().getCallLogFile()))
                {
                    PhoneService.callLog = AppCore.loadListFile(9, AppCore.getInstance().getCallLogFile());
                }

            }

            AppCore.getInstance().log(5, "EVENT, accounts paused");

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts pause", t); }
    }

    @Override
    public final void onDestroy() {
        try {
            super.onDestroy();

            // Cleared only when it still points here, so a newer screen created before this one is
            // destroyed keeps its reference.
            if (instance == this) instance = null;

            AppCore.getInstance().log(5, "EVENT, accounts destroyed");

            PhoneService.accountsVisible = false;

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts destroy", t); }
    }


    @Override
    public final void onListItemClick(ListView parent, View v, int position, long id) {
        try
        {
            super.onListItemClick(parent, v, position, id);

            // A plain tap only switches the active account; editing needs a long press.
            SwitchAccount(position);

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts list onclick", t); }
    }


    public final void populateList()
    {
        try
        {
            // Cleared first so repeated calls never duplicate rows.
            rows.clear();

            AppCore.getInstance().log(2, "EVENT, accounts populateList exec");

            // With no accounts the rows stay empty and the add dialog opens in first-account mode
            // instead.
            if (AppCore.getAccountCount() < 1)
            {
                addingFirstAccount = true;
                showAccountDialog(false, -5);
                return;
            }

            if (AppCore.accounts != null)
            {
                for (int i = 0; i < AppCore.accounts.size(); i++)
                {
                    currentAccount = null;

                    currentAccount = AppCore.accounts.get(i);

                    String theUsername = currentAccount.get(0);
                    String theServer = currentAccount.get(5);
                    String theFriendlyName = currentAccount.get(6);


                    // A missing or blank friendly name is shown as login@server, e.g. "user1" on
                    // "host1" shows "user1@host1".
                    if (theFriendlyName == null) theFriendlyName = "";
                    theFriendlyName = theFriendlyName.trim();
                    if (theFriendlyName.length() < 1)
                    {
                        theFriendlyName = theUsername + "@" + theServer;
                    }

                    HashMap<String,Object> map=new HashMap<String,Object>();

                    //the keys here match the "from" keys passed to the adapter
                    if (currentAccount.get(1).equals("true"))
                    {
                        // Only the exact string "true" in slot 1 marks the row's radio_account
                        // view; the enabled checkbox is set from slot 7 in SpecialAdapter.getView,
                        // as this map carries no account_enabled value.
                        map.put("radio_account", true);
                    }
                    else
                    {
                        map.put("radio_account", false);
                    }

                    //this is the name shown in each row
                    map.put("account_username", theFriendlyName);

                    rows.add(map);
                }
            }
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "populate accounts page", t); }

    }

    /**
     * Builds the add or edit dialog. position indexes AppCore.accounts and is read only when
     * isEdit is true. The OK button is wired after show by AddAccountDialogShowListener, so the
     * dialog stays open when validation fails.
     */
    public final void showAccountDialog(final boolean isEdit, final int position)
    {
        try
        {
            String dialogActionText = getResources().getString(R.string.add_account);
            if (isEdit)
            {
                dialogActionText = getResources().getString(R.string.edit_account);
            }

            AlertDialog.Builder builder= new AlertDialog.Builder(Accounts.this);
            builder.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View addAccountView = inflater.inflate(R.layout.adialog_accounts,findViewById(R.id.root_layout));

            TextView serverLabelRef =  null;

            serverLabelRef =  addAccountView.findViewById(R.id.ac_server_label);

            TextView friendlyNameLabelRef =  null;
            final EditText friendlyNameRef =  addAccountView.findViewById(R.id.ac_friendlyname_filed);

            friendlyNameLabelRef =  addAccountView.findViewById(R.id.ac_friendlyname_label);

            // The friendly name field appears only once an account exists; the first account is
            // named login@server by the OK listener.
            if (AppCore.getAccountCount() > 0)
            {
                friendlyNameRef.setVisibility(View.VISIBLE);
                friendlyNameLabelRef.setVisibility(View.VISIBLE);
            }
            else
            {
                friendlyNameRef.setVisibility(View.GONE);
                friendlyNameLabelRef.setVisibility(View.GONE);
            }

            final EditText serverRef =  addAccountView.findViewById(R.id.ac_server_filed);
            // The server field is shown only when the server is user-configurable and the constant
            // does not hide it; a hidden field makes the OK listener skip server validation, and
            // an edit does not fill it.
            if (AppCore.getInstance().isServerConfigurable() && (!AppConstants.hideServerField))
            {

                String serverTempA = AppCore.getInstance().getSetting("serveraddress_user", false);
                if (serverTempA.length() > 0)
                {
                    serverRef.setText(serverTempA);
                }
            }
            else
            {
                serverLabelRef.setVisibility(View.GONE);
                serverRef.setVisibility(View.GONE);
            }

            final EditText usernameRef =  addAccountView.findViewById(R.id.ac_username_filed);
            final EditText passwordRef =  addAccountView.findViewById(R.id.ac_password_filed);
            final EditText regivalRef =  addAccountView.findViewById(R.id.ac_regival_filed);

            String regIntervalTemp = AppCore.getInstance().getSetting("registerinterval", false);
            if (regIntervalTemp.length() > 0)
            {
                regivalRef.setText(regIntervalTemp);
            }

            final CheckBox cloneCheckBoxRef =  addAccountView.findViewById(R.id.clone_acc);
            final LinearLayout advancedLayoutRef =  addAccountView.findViewById(R.id.ac_advanced_layout);
            final EditText callerIdRef =  addAccountView.findViewById(R.id.ac_callerid_filed);
            final EditText displayNameRef =  addAccountView.findViewById(R.id.ac_displayname_filed);
            final EditText proxyAddRef =  addAccountView.findViewById(R.id.ac_proxyaddress_filed);
            final EditText realmRef =  addAccountView.findViewById(R.id.ac_realm_filed);
            final TextView advancedLinkRef =  addAccountView.findViewById(R.id.ac_advanced_link);

            // Read once; when adding, a stored proxy setting is offered only if ever_registered is
            // above 0.
            int everRegisteredTemp = AppCore.getInstance().getIntSetting("ever_registered", 0, false);

            if (isEdit)
            {
                // On edit, slot 9 of the edited entry is shown as the proxy when non-empty; the
                // edit block further down sets the field again from tempProxyAdd.
                if ((AppCore.accounts != null) && (AppCore.accounts.get(position) != null) && (AppCore.accounts.get(position).get(9) != null) && (AppCore.accounts.get(position).get(9).length() > 0))
                {
                    proxyAddRef.setText(AppCore.accounts.get(position).get(9));
                }
            }
            else
            {
                if (everRegisteredTemp > 0)
                {
                    //if we have ever registered, then load these:
                    proxyAddRef.setText(AppCore.getInstance().getSetting("proxyaddress", false));
                }
            }


            // Cloning starts on for a new account and off for an edit; the OK listener uses it to
            // choose between blanking credentials in the current settings and resetting all
            // settings to defaults.
            if (isEdit)
            {
                cloneCheckBoxRef.setChecked(false);
            }
            else
            {
                cloneCheckBoxRef.setChecked(true);
            }


            // Adds the underline while keeping the view's other paint flags.
            advancedLinkRef.setPaintFlags(advancedLinkRef.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

            // The link text follows the layout's starting visibility, and each tap below flips
            // both together.
            if (advancedLayoutRef.getVisibility() == View.VISIBLE)
            {
                advancedLinkRef.setText(getResources().getString(R.string.ac_hideadvanced));
            }
            else
            {
                advancedLinkRef.setText(getResources().getString(R.string.ac_showadvanced));
            }

            advancedLinkRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppCore.getInstance().log(5, "EVENT, accounts advancedLink onclick");

                        if ((advancedLayoutRef.getVisibility() == View.VISIBLE))
                        {
                            advancedLinkRef.setText(getResources().getString(R.string.ac_showadvanced));
                            advancedLayoutRef.setVisibility(View.GONE);
                        } else {
                            advancedLinkRef.setText(getResources().getString(R.string.ac_hideadvanced));
                            advancedLayoutRef.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Throwable t) { AppCore.getInstance().logException(3, "set onclick for view ahhrrrrs", t); }
                }
            });


            //this is used so that we can use values from the first account to pre-populate the textboxes for subsequent accounts
            if (addingFirstAccount)
            {
                // Each value is applied only when non-empty, leaving the layout's own text
                // otherwise; the server is applied only when it is user-configurable.
                String serverTemp = AppCore.getInstance().getSetting("serveraddress_user", false);
                String usernameTemp = AppCore.getInstance().getSetting("sipusername", false);
                String passwordTemp = AppCore.getInstance().getSetting("password", false);

                if (AppCore.getInstance().isServerConfigurable())
                {
                    if (serverTemp.length() > 0)
                    {
                        serverRef.setText(serverTemp);
                    }

                }

                if (usernameTemp.length() > 0)
                {
                    usernameRef.setText(usernameTemp);
                }

                if (passwordTemp.length() > 0)
                {
                    passwordRef.setText(passwordTemp);
                }
            }

            //this is used so that we can load the values for the account, and show it in the textboxes
            if (isEdit)
            {
                // The long press ran SwitchAccount first, so the active account is normally the
                // entry at position.
                List<String> activeAccount = AppCore.getInstance().getActiveAccount();

                // Calls getActiveAccount again for the value; an empty string is shown when no
                // account is active.
                friendlyNameRef.setText((activeAccount != null) ? AppCore.getInstance().getActiveAccount().get(6) : "");


                String tempCallerId = "";
                String tempPassword = "";
                String tempServer = "";
                String tempRegInterval = "";
                String tempLogin = "";
                String tempDisplayName = "";
                String tempProxyAdd = "";
                String tempRealm = "";

                // Each slot is taken only when non-empty, so blank slots fall through to the
                // settings below; e.g. an entry with an empty slot 10 shows the "realm" setting.
                if ((AppCore.accounts != null) && (AppCore.accounts.get(position) != null))
                {

                    if ((AppCore.accounts.get(position).get(5) != null) && (AppCore.accounts.get(position).get(5).length() > 0))
                    {
                        tempServer = AppCore.accounts.get(position).get(5);
                    }

                    // The caller id is slot 11 (setting "username") and the login slot 0 (setting
                    // "sipusername").
                    if ((AppCore.accounts.get(position).get(11) != null) && (AppCore.accounts.get(position).get(11).length() > 0))
                    {
                        tempCallerId = AppCore.accounts.get(position).get(11);
                    }

                    if ((AppCore.accounts.get(position).get(4) != null) && (AppCore.accounts.get(position).get(4).length() > 0))
                    {
                        tempPassword = AppCore.accounts.get(position).get(4);
                    }

                    if ((AppCore.accounts.get(position).get(8) != null) && (AppCore.accounts.get(position).get(8).length() > 0))
                    {
                        tempRegInterval = AppCore.accounts.get(position).get(8);
                    }



                    if ((AppCore.accounts.get(position).get(0) != null) && (AppCore.accounts.get(position).get(0).length() > 0))
                    {
                        tempLogin = AppCore.accounts.get(position).get(0);
                    }

                    if ((AppCore.accounts.get(position).get(9) != null) && (AppCore.accounts.get(position).get(9).length() > 0))
                    {
                        tempProxyAdd = AppCore.accounts.get(position).get(9);
                    }

                    if ((AppCore.accounts.get(position).get(10) != null) && (AppCore.accounts.get(position).get(10).length() > 0))
                    {
                        tempRealm = AppCore.accounts.get(position).get(10);
                    }
                }

                //fall back to the current settings for missing values:
                if (tempServer.trim().length() < 1)
                {
                    tempServer = AppCore.getInstance().getSetting("serveraddress_user", false);
                }

                // The caller id falls back first to "username", then to "sipusername".
                if (tempCallerId.trim().length() < 1)
                {
                    tempCallerId = AppCore.getInstance().getSetting("username", false);
                }

                if (tempCallerId.trim().length() < 1)
                {
                    tempCallerId = AppCore.getInstance().getSetting("sipusername", false);
                }

                if (tempPassword.trim().length() < 1)
                {
                    tempPassword = AppCore.getInstance().getSetting("password", false);
                }

                if (tempRegInterval.trim().length() < 1)
                {
                    tempRegInterval = AppCore.getInstance().getSetting("registerinterval", false);
                }

                if (tempLogin.trim().length() < 1)
                {
                    tempLogin = AppCore.getInstance().getSetting("sipusername", false);
                }

                if (tempProxyAdd.trim().length() < 1)
                {
                    tempProxyAdd = AppCore.getInstance().getSetting("proxyaddress", false);
                }

                if (tempRealm.trim().length() < 1)
                {
                    tempRealm = AppCore.getInstance().getSetting("realm", false);
                }

                // The display name has no per-entry slot read here and always comes from current
                // settings.
                tempDisplayName = AppCore.getInstance().getSetting("displayname", false);



                // When both the entry and the setting are empty, the service's
                // defaultRegisterInterval is shown, converted to text.
                if (tempRegInterval.length() < 1) tempRegInterval = Long.toString(PhoneService.getSettings().defaultRegisterInterval);


                // A hidden server field is left untouched, so an edit does not put a server value
                // into it.
                if (serverRef.getVisibility() == View.VISIBLE)
                {
                    serverRef.setText(tempServer);
                }

                usernameRef.setText(tempLogin);
                passwordRef.setText(tempPassword);
                regivalRef.setText(tempRegInterval);

                //this makes the advanced area show the values for the call account, whenever the user opens the add or edit account page
                callerIdRef.setText(tempCallerId);
                displayNameRef.setText(tempDisplayName);
                proxyAddRef.setText(tempProxyAdd);
                realmRef.setText(tempRealm);
            }

            builder.setView(addAccountView);
            builder.setPositiveButton("Ok", null);
            // Cancel only logs; the dialog dismisses itself for this button.
            builder.setNegativeButton("Cancel", new AddAccountCancelListener());

            final AlertDialog alert = builder.create();

            // Every field reference travels with isEdit and position, because the OK handler reads
            // the fields only when the button is pressed.
            alert.setOnShowListener(new AddAccountDialogShowListener(
                    Accounts.this,
                    alert,
                    friendlyNameRef,
                    serverRef,
                    usernameRef,
                    passwordRef,
                    regivalRef,
                    callerIdRef,
                    displayNameRef,
                    proxyAddRef,
                    realmRef,
                    isEdit,
                    position,
                    cloneCheckBoxRef,
                    advancedLayoutRef
            ));

            alert.setTitle(dialogActionText);
            alert.setIcon(R.drawable.dropdown);

            alert.show();
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts AddAccount", t); }

    }


    public final void showToast(String theMessage)
    {
        try
        {
            // A long toast centred vertically; the dialog listeners report every validation
            // failure through it.
            Toast toast = Toast.makeText(this, theMessage,Toast. LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts ShowToast", t); }
    }

    /**
     * Invoked with the delete control inside a row, whose parent is the row view; that row's list
     * position indexes AppCore.accounts. Nothing is removed until the confirmation's OK is
     * pressed.
     */
    public void DeleteAccountClickHandle(View view) {
        try {

            final int position = getListView().getPositionForView((View) view.getParent());

            String titleTxt = getResources().getString(R.string.dialog_ac_deltitle);
            String theText = getResources().getString(R.string.dialog_ac_delmsg) + " " + AppCore.accounts.get(position).get(0) + " ?";

            AlertDialog.Builder builder= new AlertDialog.Builder(Accounts.this);
            builder.setCancelable(true);

            builder.setMessage(theText);
            builder.setIcon(R.drawable.icon_warning);

            builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // step records how far the OK handler got and is included in the logged
                    // message if it throws.
                    int step = 0;

                    try {

                        List<String> accountTemp = AppCore.accounts.get(position);

                        AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle ok onclick, position: " + Integer.toString(position) + "; username: " + accountTemp.get(0));

                        step = 1;

                        boolean isActiveAccount = accountTemp.get(1).equals("true");

                        step = 2;

                        // Slot 2 names the account's settings file; it and its backups "_backup"
                        // and "_backup0" to "_backup3" are deleted when present.
                        if (AppCore.fileExists(accountTemp.get(2)))
                        {
                            AppCore.deleteFile(accountTemp.get(2));

                            AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle settings file also deleted: " + accountTemp.get(2));
                        }

                        if (AppCore.fileExists(accountTemp.get(2) + "_backup"))
                        {
                            AppCore.deleteFile(accountTemp.get(2) + "_backup");
                            AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle settings file backup also deleted: " + accountTemp.get(2) + "_backup");
                        }

                        for (int i = 0; i <= 3; i++)
                        {
                            if (AppCore.fileExists(accountTemp.get(2) + "_backup" + Integer.toString(i)))
                            {
                                AppCore.deleteFile(accountTemp.get(2) + "_backup" + Integer.toString(i));
                                AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle settings file backupx also deleted: " + accountTemp.get(2) + "_backup" + Integer.toString(i));
                            }
                        }

                        // Slot 3 names the call-log file, deleted when present.
                        if (AppCore.fileExists(accountTemp.get(3)))
                        {
                            AppCore.deleteFile(accountTemp.get(3));
                            AppCore.getInstance().log(5, "EVENT, accounts DeleteAccountClickHandle call history file also deleted: " + accountTemp.get(3));
                        }

                        // These two fixed backup files are removed whichever account is deleted.
                        if (AppCore.fileExists("msettingsbackup.dat"))
                        {
                            AppCore.deleteFile("msettingsbackup.dat");
                        }

                        if (AppCore.fileExists("mcontactsbackup.dat"))
                        {
                            AppCore.deleteFile("mcontactsbackup.dat");
                        }


                        // Flagged before removal, so onPause still reloads settings and call log
                        // if a later step throws.
                        accountsChanged = true;

                        // Removal shifts later entries down by one, and the shortened list is
                        // saved at once.
                        AppCore.accounts.remove(position);
                        AppCore.saveAccounts();

                        if (isActiveAccount)
                        {
                            step = 9;

                            // When the active entry was deleted, the entry now at index 0 becomes
                            // active and enabled; with no entries left, none is set.
                            if (AppCore.accounts.size() > 0)
                            {
                                //make the first one in the list active:
                                step = 10;

                                AppCore.accounts.get(0).set(1, "true");
                                AppCore.accounts.get(0).set(7, "true");
                            }
                        }

                        step = 11;

                        // With no accounts left, populateList opens the add dialog in
                        // first-account mode.
                        refreshList(0);

                        step = 12;

                        // Loads the settings file AppCore names after the change, when it exists.
                        if (AppCore.fileExists(AppCore.getInstance().getSettingsFileName()))
                        {
                            step = 13;
                            AppCore.loadSettingsFile(2, AppCore.getInstance().getSettingsFileName());
                        }

                        step = 14;

                        refreshList(0);

                    }
                    catch (Throwable t) { AppCore.getInstance().logException(2, "accounts DeleteAccountClickHandle OK click (" + Integer.toString(step) + ") ", t); }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DeleteAccountCancelListener());

            final AlertDialog confirmDialog = builder.create();

            confirmDialog.setTitle(titleTxt);
            confirmDialog.setIcon(R.drawable.dropdown);
            confirmDialog.show();

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts DeleteAccountClickHandle", t); }
    }

    public final void SwitchAccount(final int position) {
        try
        {

            if (AppCore.accounts != null)
            {
                AppCore.getInstance().log(2, "EVENT, accounts onListItemClick 1");

                // Only an entry whose slot 1 is exactly "false" is switched; an entry that is
                // already active just gets a redraw.
                if (AppCore.accounts.get(position).get(1).equals("false"))
                {
                    AppCore.getInstance().log(2, "EVENT, accounts onListItemClick 2");

                    // The chosen entry becomes active and enabled; every other entry loses its
                    // active flag but keeps its enabled flag.
                    for (int i = 0; i < AppCore.accounts.size(); i++)
                    {
                        if (i == position)
                        {
                            AppCore.accounts.get(position).set(1, "true");
                            AppCore.accounts.get(position).set(7, "true");
                            AppCore.getInstance().log(2, "EVENT, accounts onListItemClick, selected active account: " + AppCore.accounts.get(i).get(0));
                        }
                        else
                        {
                            AppCore.accounts.get(i).set(1, "false");

                            AppCore.getInstance().log(2, "EVENT, accounts onListItemClick, set as inactive account: " + AppCore.accounts.get(i).get(0));
                        }
                    }

                    accountsChanged = true;

                    // The new active account's own settings are loaded now, so that an edit
                    // opened next fills its empty fields from them, not from the previous one's.
                    if (AppCore.fileExists(AppCore.getInstance().getSettingsFileName()))
                    {
                        AppCore.loadSettingsFile(3, AppCore.getInstance().getSettingsFileName());
                    }

                }

                // Passed as returnItem, so only positions above 3 move the list selection.
                refreshList(position);

            }
            else
            {
                AppCore.getInstance().log(2, "EVENT, accounts SwitchAccount accountsL is NULL");
            }
        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts SwitchAccount", t); }
    }

    /**
     * Rebuilds rows from AppCore.accounts under a new adapter. A returnItem above 3 selects row
     * returnItem - 1, so 5 selects row 4; callers pass 0 to leave the position to the list.
     */
    public final void refreshList(int returnItem)
    {
        try
        {
            SpecialAdapter adapter=new SpecialAdapter(this,
                    rows,
                    new String[] { "radio_account", "account_username", "account_enabled" },
                    new int[] { R.id.radio_account, R.id.account_username , R.id.checkbox_account }
            );

            // rows is emptied and the adapter attached before populateList, so the list shows no
            // stale rows while they are rebuilt; the adapter is set again once rows are filled.
            rows.clear();
            setListAdapter(adapter);

            populateList();

            setListAdapter(adapter);

            registerForContextMenu(getListView());

            ListView lv = getListView();

            if (returnItem > 3)
            {
                lv.setSelection(returnItem - 1);
            }

            lv.setTextFilterEnabled(false);

        }
        catch (Throwable t) { AppCore.getInstance().logException(2, "accounts list refresh", t); }
    }

    /**
     * Binds the rows maps to the accounts_row layout, then styles each row and sets its checkbox
     * from the matching account entry.
     */
    public static final class SpecialAdapter extends SimpleAdapter
    {
        public SpecialAdapter(Context context,
                              List<? extends Map<String, ?>> data, String[] from, int[] to)
        {
            super(context,data,R.layout.accounts_row,from,to);
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent)
        {
            try
            {
                View v=super.getView(position, convertView, parent);

                if (v != null)
                {
                    LinearLayout rowLayout =  v.findViewById(R.id.accounts_row_layout);
                    AppCore.getInstance().styleLayout(Accounts.instance, rowLayout, 3);
                }

                CheckBox cb = v.findViewById(R.id.checkbox_account);
                String enabled;

                // The checkbox is set from slot 7 only when the index is in range and the screen
                // exists: "false" unchecks it, any other value checks it.
                if ((AppCore.accounts != null) && (AppCore.accounts.size() > position))
                {
                    enabled = AppCore.accounts.get(position).get(7);
                    if (Accounts.instance != null)
                    {
                        if (enabled.equals("false"))
                        {
                            cb.setChecked(false);
                        }
                        else
                        {
                            cb.setChecked(true);
                        }
                    }
                }

                // A new listener is attached on every bind because row views are reused for other
                // positions; the listener looks up the row position when clicked.
                cb.setOnClickListener(new AccountCheckBoxListener());

                return v;
            }
            catch (Throwable t)
            {
                AppCore.getInstance().logException(2, "accounts SpecialAdapter getView", t);
            }
            // After an exception the list receives null for this row.
            return null;
        }
    }

}
