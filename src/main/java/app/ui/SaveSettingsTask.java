/*
 * AsyncTask that writes the settings to filePath off the UI thread after Initializer.initialize
 * has run. It returns done or error, and the empty pre and post hooks leave that result unused.
 */
package app.ui;

import android.os.AsyncTask;

import app.tasks.Initializer;

public final class SaveSettingsTask extends AsyncTask<String, Integer, String> {
    public String filePath;
    public SaveSettingsTask(final String filePath){this.filePath=filePath;}

  @Override
  public final void onPreExecute() {
  }

  @Override
  public final String doInBackground(final String... params) {
    try {
      Thread.currentThread().setName("AsyncTask SaveSettingsTask");
      Initializer.initialize();
      AppCore.saveSettingsFile(filePath);
    } catch (Throwable e) {
      // On failure the exception is logged at level 2 and error is returned; nothing reports it to
      // the user.
      AppCore.getInstance().logException(2,"commongui SaveSettingsTask doInBackground",e);
      return "error";
    }
    return "done";
  }

  @Override
  public final void onPostExecute(final String result) {
  }

}
