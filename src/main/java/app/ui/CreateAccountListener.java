/*
 * Click handler that logs a level-5 event and then asks the Settings screen it was built with to
 * start its new-user flow.
 */
package app.ui;

import android.view.View;

    public final class CreateAccountListener implements android.view.View.OnClickListener {
      public final com.velterel.mizucall.Settings settings;
      public CreateAccountListener(final com.velterel.mizucall.Settings s) {
        settings=s;
      }
      @Override
      public final void onClick(View v) {
        AppCore.getInstance().log(5,"EVENT, settings ServerAddressHelp createaccount");
        settings.onNewUserClicked();
      }
    }
