/*
 * AsyncTask that writes rows, each a list of strings, to filePath off the UI thread through
 * AppCore.writeListToFile after Initializer.initialize has run. It reports done or error, which
 * the empty hooks leave unused.
 */
package app.ui;

import android.os.AsyncTask;

import app.tasks.Initializer;

import java.util.List;

public final class WriteListToFileTask extends AsyncTask<String, Integer, String> {
    public List<List<String>> lines;
    public String filePath;
    /**
     * Passed through unchanged as the escape argument of writeListToFile.
     */
    public boolean escape=false;
    public WriteListToFileTask(final List<List<String>> lines,final String filePath, final boolean escape){
        this.filePath=filePath;
        this.lines=lines;
        this.escape=escape;
    }

  @Override
  public final void onPreExecute() {
  }

  @Override
  public final String doInBackground(final String... params) {
    try {
      Thread.currentThread().setName("AsyncTask WriteListToFileTask");
      Initializer.initialize();

      AppCore.writeListToFile(lines,filePath,escape,true);
    } catch (final Throwable e) {
      // Any failure is logged at level 2 and turned into the error result rather than rethrown.
      AppCore.getInstance().logException(2,"commongui WriteListToFileTask doInBackground",e);
      return "error";
    }
    return "done";
  }

  @Override
  public final void onPostExecute(final String result) {
  }

}
