/*
 * Places a call through PhoneService's SIP stack when run. Profile headers are set for the request
 * id first, then placeLegacyCall receives that same id with the stored data and api type; any
 * throwable is logged.
 */
package app.ui;

import com.velterel.mizucall.PhoneService;

public final class InitiateApiCallRunnable implements java.lang.Runnable 
{
    public final PhoneService phoneService;
    public final int requestId;
    public final String data;
    public final int apiType;

    public InitiateApiCallRunnable(PhoneService phoneService, String data, int apiType) 
    {
        this.phoneService=phoneService;
        // Always -1 from this constructor, so both calls in run receive -1.
        this.requestId=-1;
        this.data=data;
        this.apiType=apiType;
    }
   	
    public void run()
    { 
   		try
    	{
 		    AppCore.getInstance().log(5, "EVENT, InitiateApiCall after SipStack restart");
            this.phoneService.setProfileHeaders(requestId);
            phoneService.sipStack.placeLegacyCall(this.requestId,this.data,this.apiType); 	        
        }
        catch(Throwable e)
        { 
            AppCore.getInstance().logException(2, "InitiateApiCallRun", e); 
        }
    }
}
