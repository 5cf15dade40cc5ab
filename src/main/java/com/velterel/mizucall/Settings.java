package com.velterel.mizucall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.AppCore;
import app.ui.CreateAccountListener;

/**
 * Settings screen: the account's server, user and password, the codec choice (setting "codecs", codec
 * numbers in order of preference, comma separated; empty lets the engine choose), the permission
 * requests, and the ways to Accounts and to sign-up. TabAct finishes when it opens this screen, so
 * leaving it saves the settings file and opens TabAct again.
 */
public class Settings extends MyBaseActivity {

    public static Settings instance;
    /** Set by NewUserSignup when a sign-up answer gave a login and a password. */
    public static boolean accountCreated = false;
    /** The last sign-up answer; never null, as NewUserSignup locks on it. */
    public static String httpAnswer = "";

    public int pageSize = 20;

    /** Setting shown in each row; row 0 is the log state, the others are editable fields. */
    public static final String[] rowKeys = { "log", "serveraddress_user", "sipusername", "password", "loglevel" };
    public final TextView[] rows = new TextView[rowKeys.length];

    /** Codec numbers in preference order; "" is a free slot, "-1" an unused one (see PcmuClickListener). */
    public final String[] codecValues = new String[10];
    public final CheckBox[] codecBoxes = new CheckBox[10];
    public static final String[] codecIds = { "1", "2", "3", "4", "5", "6", "10", "11", "12", "13" };
    public CheckBox autoCodecBox;

    /**
     * Puts the default settings into AppCore, keeping those already set unless overwrite is true.
     */
    public static void initializeSettings(Context context, boolean overwrite) {
        String[] defaults = { "app_name", context.getString(R.string.app_name), "serveraddress_user", "", "sipusername", "",
                "username", "", "password", "", "displayname", "", "proxyaddress", "", "realm", "", "registerinterval", "",
                "log", "false", "loglevel", "1", "codecs", "", "callhistory", "0",
                "savetocontacts", "1" };
        for (int i = 0; i < defaults.length; i += 2) {
            if (overwrite || !AppCore.settingsMap.containsKey(defaults[i])) AppCore.getInstance().setSetting(defaults[i], defaults[i + 1]);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Bundle extras = getIntent().getExtras();
            // A push wake-up ("startandregister") goes on to TabAct, which starts the service that registers.
            if (extras != null && "startandregister".equals(extras.getString("fcmaction"))) {
                openTabs();
                return;
            }
            instance = this;
            AppCore.getInstance().registerActivity(this);
            setContentView(R.layout.settings);
            AppCore.setupWindow(this);
            AppCore.getInstance().applyTheme(this);
            AppCore.getInstance().log(5, "EVENT, settings created from " + (extras == null ? "" : extras.getString("startedfrom")));
            initializeSettings(this, false);

            int[] rowIds = { R.id.settings_log, R.id.settings_server, R.id.settings_username, R.id.settings_password, R.id.settings_loglevel };
            for (int i = 0; i < rows.length; i++) rows[i] = findViewById(rowIds[i]);
            int[] codecBoxIds = { R.id.codec_pcmu, R.id.codec_pcma, R.id.codec_gsm, R.id.codec_ilbc, R.id.codec_speex,
                    R.id.codec_speex_wb, R.id.codec_opus, R.id.codec_opus_wb, R.id.codec_opus_uwb, R.id.codec_opus_swb };
            for (int i = 0; i < codecBoxes.length; i++) codecBoxes[i] = findViewById(codecBoxIds[i]);
            autoCodecBox = findViewById(R.id.codec_auto);
            showStoredSettings();

            // Ticking a codec unticks "Automatic"; clicking "Automatic" clears the chosen codecs (it stays
            // ticked while none is chosen).
            codecBoxes[0].setOnClickListener(new PcmuClickListener(codecBoxes[0], autoCodecBox, codecValues));
            codecBoxes[1].setOnClickListener(new PcmaClickListener(codecBoxes[1], autoCodecBox, codecValues));
            codecBoxes[2].setOnClickListener(new GsmClickListener(codecBoxes[2], autoCodecBox, codecValues));
            codecBoxes[3].setOnClickListener(new IlbcClickListener(codecBoxes[3], autoCodecBox, codecValues));
            codecBoxes[4].setOnClickListener(new SpeexClickListener(codecBoxes[4], autoCodecBox, codecValues));
            codecBoxes[5].setOnClickListener(new SpeexWbClickListener(codecBoxes[5], autoCodecBox, codecValues));
            codecBoxes[6].setOnClickListener(new OpusClickListener(codecBoxes[6], autoCodecBox, codecValues));
            codecBoxes[7].setOnClickListener(new OpusWbClickListener(codecBoxes[7], autoCodecBox, codecValues));
            codecBoxes[8].setOnClickListener(new OpusUwbClickListener(codecBoxes[8], autoCodecBox, codecValues));
            codecBoxes[9].setOnClickListener(new OpusSwbClickListener(codecBoxes[9], autoCodecBox, codecValues));
            autoCodecBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showCodecs("");
                }
            });

            // The log row opens the log dialog (logging on / off at the level of the loglevel row, viewer, report).
            rows[0].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveSettings();
                    AppCore.getInstance().showLogDialog(Settings.this);
                }
            });
            findViewById(R.id.settings_newuser).setOnClickListener(new CreateAccountListener(this));
            findViewById(R.id.settings_accounts).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppCore.getInstance().log(5, "EVENT, settings open accounts");
                    saveSettings();
                    startActivity(new Intent(Settings.this, Accounts.class));
                }
            });
            // Android 13 has per-type media permissions; BLUETOOTH_CONNECT exists from Android 12.
            final boolean media = Build.VERSION.SDK_INT >= 33;
            findViewById(R.id.perm_camera).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    (media ? new CameraMediaPermissionRequest() : (Runnable) new CameraStoragePermissionRequest()).run();
                }
            });
            findViewById(R.id.perm_recording).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    (media ? new RecordingMediaPermissionRequest() : (Runnable) new RecordingStoragePermissionRequest()).run();
                }
            });
            findViewById(R.id.perm_bluetooth).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= 31) new BluetoothPermissionRequest().run();
                }
            });
            findViewById(R.id.settings_ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    close();
                }
            });
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "settings create", e);
        }
    }

    /** Shows the stored settings again, from AppCore: the rows and the codec choice. */
    public void showStoredSettings() {
        refreshListAt(0);
        showCodecs(AppCore.getInstance().getSetting("codecs", false));
    }

    /** Shows the stored value of each row from position on. */
    public void refreshListAt(int position) {
        for (int i = position; i < rows.length; i++) showRow(i, AppCore.getInstance().getSetting(rowKeys[i], false));
    }

    /** Puts a value another screen has just stored into the row that shows it, so leaving keeps it. */
    public void saveParameter(String key, String value) {
        for (int i = 0; i < rows.length; i++) {
            if (rowKeys[i].equals(key)) showRow(i, value);
        }
    }

    public final void showRow(int i, String value) {
        if (rows[i] != null) rows[i].setText(i == 0 ? getString(R.string.settings_log, value) : value);
    }

    public void onNewUserClicked() {
        saveSettings();
        startActivity(new Intent(this, NewUserSignup.class));
    }

    public final void showCodecs(String codecs) {
        String[] list = codecs.length() > 0 ? codecs.split(",") : new String[0];
        for (int i = 0; i < codecValues.length; i++) codecValues[i] = i < list.length ? list[i].trim() : "-1";
        for (int i = 0; i < codecBoxes.length; i++) codecBoxes[i].setChecked(java.util.Arrays.asList(codecValues).contains(codecIds[i]));
        autoCodecBox.setChecked(list.length == 0);
    }

    /** Writes the edited rows and the codec choice to AppCore and the settings file. */
    public final void saveSettings() {
        try {
            for (int i = 1; i < rows.length; i++) AppCore.getInstance().setSetting(rowKeys[i], rows[i].getText().toString().trim());
            StringBuilder codecs = new StringBuilder();
            for (String c : codecValues) {
                if (c.length() > 0 && !c.equals("-1")) codecs.append(codecs.length() > 0 ? "," : "").append(c);
            }
            AppCore.getInstance().setSetting("codecs", codecs.toString());
            AppCore.saveSettingsFile(AppCore.getInstance().getSettingsFileName());
        } catch (Throwable e) {
            AppCore.getInstance().logException(2, "settings save", e);
        }
    }

    public final void close() {
        saveSettings();
        openTabs();
    }

    public final void openTabs() {
        Intent intent = new Intent(this, TabAct.class);
        if (getIntent().getExtras() != null) intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            AppCore.getInstance().log(2, "EVENT, settings permission result " + requestCode + " " + permissions[i] + " " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
