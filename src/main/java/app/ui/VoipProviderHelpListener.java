/*
 * Click handler that logs a level-5 event and opens a fixed web page, using Settings.instance as
 * the context.
 */
package app.ui;

import android.view.View;

    public final class VoipProviderHelpListener implements android.view.View.OnClickListener {
      @Override
      public final void onClick(View v) {
        AppCore.getInstance().log(5,"EVENT, settings ServerAddressHelp voipprovider");
        AppCore.getInstance().openUrl(com.velterel.mizucall.Settings.instance,"http://www.telecom-vendor.example/ServiceProviders.aspx", "");
      }
    }
