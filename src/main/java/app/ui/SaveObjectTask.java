/*
 * AsyncTask that writes one object to a file off the main thread through AppCore.saveObjectToFile
 * and returns done or error. The pre and post hooks do nothing.
 */
package app.ui;

import android.os.AsyncTask;

import app.tasks.Initializer;

public final class SaveObjectTask extends AsyncTask 
{
    public Object dataToSave;
    public String fileName;

    public SaveObjectTask(Object dataToSave, String fileName)
    {
        this.dataToSave=dataToSave;
        this.fileName=fileName;
    }

    @Override
    public final void onPreExecute() 
    {
    }

    @Override
    public final Object doInBackground(Object[] params) 
    {
        try    
        {   
            Thread.currentThread().setName("AsyncTask SaveObjectToFile");
			Initializer.initialize();             	
        	// A null name becomes an empty string before saving, and the field keeps that value
        	// afterwards.
        	if (fileName==null) fileName="";   	
        	AppCore.saveObjectToFile(dataToSave,fileName);
            return "done";
		}
        catch(Throwable e)
        {
            AppCore.getInstance().logException(2, "commongui SaveObjectToFile doInBackground "+fileName, e); 
        }
        return "error";
    }
    
    @Override
    public final void onPostExecute(Object s) 
    {
    }
}
