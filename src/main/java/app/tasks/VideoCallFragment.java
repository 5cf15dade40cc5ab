/*
 * Shows a full-screen WebView that loads a webphone page for a video call and connects it to the
 * app. onCreateView builds the layout and the WebView, then onActivityCreated sets up WebView
 * settings, a chrome client that logs console output and grants media permissions only to the
 * page's own origin, loads the page and registers JsInterface. The page reports events back
 * through JsInterface: most are handed to the SipStack media helper, while a hangup closes the
 * screen by popping the "video" back-stack entry after 8 seconds. The static current points at the
 * live instance for that delayed close.
 */
package app.tasks;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanmelio.mizudroid.sipstack.SipStack;

final public class VideoCallFragment extends Fragment
{
	public LinearLayout rootLayout = null;
	/**
	 * Created in onCreateView; callWebphoneFunction returns false while it is still null.
	 */
	public WebView webView = null;

	/**
	 * Taken from the "destination" argument; stays empty when the fragment has no arguments.
	 */
	public String destination="";
	/**
	 * Also the reference for permission checks: only requests from this URL's scheme, host and
	 * port are granted.
	 */
	public String webphoneUrl="";
	
	public static VideoCallFragment current = null;

	public VideoCallFragment()
	{
		// The no-argument Handler binds to the calling thread's Looper and throws on a thread
		// without one, so the fragment has to be built on a looper thread.
		new Handler();
	}
	
	/**
	 * The lifecycle overrides here only log; their exceptions are logged and never rethrown.
	 */
	@Override
	final public void onResume()
	{
		try
		{
		 super.onResume();
		 AppConstants.getInstance().log(5,"EVENT, gvideo resumed",false);
		}
		catch (Throwable ex)
		{
		 AppConstants.getInstance().logException(2,"gvideo resume",ex);
		}
	}
	
	@Override
	final public void onStop()
	{
		try
		{
		 super.onStop();
		 AppConstants.getInstance().log(5,"EVENT, gvideo stopped",false);
		}
		catch (Throwable ex)
		{
		 AppConstants.getInstance().logException(2,"gvideo stop",ex);
		}
	}
	
	@Override
	final public void onPause()
	{
	  try
	  {
	   super.onPause();
	   AppConstants.getInstance().log(5,"EVENT, gvideo paused",false);
	  }
	  catch (Throwable ex)
	  {
	   AppConstants.getInstance().logException(2,"gvideo pause",ex);
	  }
	}

	@Override
	final public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		// Set again in onCreateView; onDestroy clears it only if it still points at this instance.
		current = this;
 		AppConstants.getInstance().log(5,"EVENT, gvideo created",false);
	}

	/**
	 * Registered as "AndroidWebphoneJsInterface"; every method catches everything so no exception
	 * reaches the WebView.
	 */
	final public class JsInterface
	{
	  /////////////////////////////////////////////////////////
	  ////////- jstoandroidEvents -///////////////
	  ////////////////////////
		@JavascriptInterface
		final public void jstoandroidEvents(final String notification)
		{
			try
			{
				if (notification == null || notification.length()<1)
				{
				  AppConstants.getInstance().log(3,"[JsToAdroid] WARNING, invalid notification: "+notification,false);
				  return;
				}
				
				AppConstants.getInstance().log(3,"[JsToAdroid] "+notification,false);

				// Lines with "CDR," are also logged at level 1, and processing continues below.
				if (notification.indexOf("CDR,")>=0)
				{
					AppConstants.getInstance().log(1,notification,false);
				}

				if (notification.indexOf("[HANGUP]_")>=0)
				{
					// hangup received, make a delayed fragment cleanup (on the main thread: the page calls
					// in on the WebView's bridge thread, which has no message loop)
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// current is read when the timer fires, so a fragment destroyed in
								// the meantime (onDestroy clears current) is skipped.
								Fragment fragment = current;
								if (fragment!=null)
								{
									// The pop happens only if the fragment is attached, not
									// hidden, and its view is attached to a window and visible;
									// otherwise the screen stays as it is.
									if (fragment.isAdded() && !fragment.isHidden() && (fragment.getView()!=null && fragment.getView().getWindowToken()!=null && fragment.getView().getVisibility()== View.VISIBLE))
									{
									 AppConstants.getInstance().log(2,"EVENT, Gvideo remove fragment from timer",false);
									 // getActivity() here is that of the fragment that registered
									 // this interface, which may differ from current; a null
									 // activity throws and is logged by the catch.
									 androidx.fragment.app.FragmentManager manager = getActivity().getSupportFragmentManager();
									 // the screen goes with its back-stack entry (AppCore.startVideoCallIntent)
									 manager.popBackStack("video", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
									}
								}
							}
							catch (Throwable ex)
							{
								AppConstants.getInstance().logException(2,"Gvideo remove fragment from timer",ex);
							}
						}
					}, 8000);
			
					// Hangups stop here and are not passed to the media helper.
					return;
				}

				// Creates and stores the shared SipStack if none exists yet, the same way
				// onActivityCreated does.
				SipStack sipStack = SipStack.instance;
				if (sipStack == null)
				{
					sipStack = new SipStack();
					SipStack.instance = sipStack;
				}
 				sipStack.getMediaHelper().handleWebphoneEvent(notification);
			}
			catch (Throwable ex)
			{
				AppConstants.getInstance().logException(2,"gvideo MyJavaScriptInterface jstoandroidEvents",ex);
			}
		}

	  /////////////////////////////////////////////////////////
	  ////////- jstoandroidPutToDebugLog -///////////////
	  ////////////////////////
		@JavascriptInterface
		final public void jstoandroidPutToDebugLog(final String level,final String message)
		{
			try
			{
				if (message==null || message.length()<1)
					return;

				// Only a one-character level is accepted; "4" logs at level 4, while a non-digit
				// such as "x" makes Integer.valueOf throw, so the message ends up in the catch
				// instead.
				if (level == null || level.length() != 1)
				 return;

				int lvl=Integer.valueOf(level); if (lvl<0) lvl=3;
				AppConstants.getInstance().log(lvl,message+"; [PTDBG]",false);
			}
			catch (Throwable ex)
			{
				AppConstants.getInstance().logException(2,"gvideo MyJavaScriptInterface jstoandroidEvents",ex);
			}
		}

	}

	//////////////////////////////
	//////- callWebphoneFunction -//////
	////////////////////////////
	final public boolean callWebphoneFunction(final String function)
	{
		// Returns true as soon as the script is posted, not when it has run; a failing loadUrl is
		// only logged. For example "hangup()" becomes "javascript:hangup()", and post runs it on
		// the WebView's thread, so this can be called from any thread.
		try
		{
  		 if (webView==null)
  		 {
  			 AppConstants.getInstance().log(2,"ERROR, call webphone function: "+function+"; webview is NULL",false);
  		 	 return false;
  		 }
  		 
  		 if (function == null || function.length()<1)
  		 {
  			 AppConstants.getInstance().log(2,"ERROR, call webphone function, invalid function: "+function,false);
  		 	 return false;
  		 }
  		 
  		 final String script="javascript:"+function;

  		 AppConstants.getInstance().log(2,"EVENT, call webphone function: "+script,false);

       webView.post(new Runnable()
       {
  			 @Override
  			 public void run()
				 {
	  			 try
	  			 {
			      webView.loadUrl(script);
	  			 }
	  			 catch (Throwable e)
					 {
	  			 	AppConstants.getInstance().logException(2,"gvideo call webphone function failed",e);
					 }
				 }
       });

       return true;
		}
		catch (Throwable ex)
		{
			AppConstants.getInstance().logException(2,"gvideo MyJavaScriptInterface jstoandroidEvents",ex);
		}
		
		return false;
	}

	///////////////////////////////////////////////////////////
	//////- onActivityCreated -//////
	////////////////////////////
  @SuppressLint("NewApi") @JavascriptInterface
	@Override
  public void onActivityCreated(Bundle savedInstanceState)
	{
	  try
		{
  		 super.onActivityCreated(savedInstanceState);
  		 AppConstants.getInstance().log(5,"EVENT, gvideo started",false);
  		 
  		 if (getArguments() != null) destination = getArguments().getString("destination","");
  		 
  		 SipStack sipStack = SipStack.instance;
  		 if (sipStack == null)
  		 {
  		  sipStack = new SipStack();
  		  SipStack.instance = sipStack;
  		 }
  	   // Runs before any webView call, so a null webView still leaves webphoneUrl set and skips
  	   // the empty-url close below.
  	   webphoneUrl = sipStack.getMediaHelper().buildWebphoneUrl(destination,true);
  		 AppConstants.getInstance().log(2,"EVENT, AjVoip SDK Initiate WebRTC video call to: "+destination,false);
 		    AppConstants.getInstance().log(4,"EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: "+webphoneUrl,false);

  		 webView.getSettings().setJavaScriptEnabled(true);
  		 
  		 webView.getSettings().setSupportZoom(true);
  		 webView.getSettings().setBuiltInZoomControls(true);
  		 webView.getSettings().setAllowContentAccess(true);
  		 webView.getSettings().setAllowFileAccess(true);
  		 webView.getSettings().setDomStorageEnabled(true);
  		 webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  		 // Lets page media start playing without a tap on the screen.
  		 webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
  		 webView.getSettings().setSupportMultipleWindows(true);
  		 // Cached resources are used when present, even if stale, and the network only otherwise.
  		 webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
  		 webView.getSettings().setDatabaseEnabled(true);
  		 webView.getSettings().setLoadsImagesAutomatically(true);
  		 // Safe Browsing is turned off only on API 26 and up, where that setting exists.
  		 if(AppConstants.getSdkVersion() >= Build.VERSION_CODES.O)
				webView.getSettings().setSafeBrowsingEnabled(false);

      webView.setWebChromeClient(new WebChromeClient()
      {
       @Override
       public boolean onConsoleMessage(ConsoleMessage cm)
       {
        if (cm==null)
         return false;

        try
        {
        final String message = (cm.message() != null)?cm.message():"";
        final String sourceId = (cm.sourceId() != null)?cm.sourceId():"";
        final int line = cm.lineNumber();
        final ConsoleMessage.MessageLevel level = cm.messageLevel();

        String fileName = "";
        if (sourceId != null && sourceId.length()>0)
        {
         fileName = sourceId;
         int i = sourceId.lastIndexOf("/");
         if (i>0)
          fileName = fileName.substring(i+1);
        }

        // Only ERROR messages get the "ERROR," prefix; every level is logged at 5, and returning
        // true tells the WebView the message was handled.
        if (level.equals(ConsoleMessage.MessageLevel.ERROR))
         AppConstants.getInstance().log(5, "ERROR, " + message + "; line: " + Integer.toString(line) + "; sourceId: " + fileName + "; [RTCONSOLE]",false);
        else
         AppConstants.getInstance().log(5, "EVENT, " + message + "; line: " + Integer.toString(line) + "; sourceId: " + fileName + "; [RTCONSOLE]",false);

        return true;
        }
        catch (Throwable ex)
        {
         AppConstants.getInstance().logException(2, "gvideo onConsoleMessage", ex);
        }

        return false;
       }

       /////////////////////////////////
       ////////- onPermissionRequest -///
       /////////////////////////////
       @Override
       public void onPermissionRequest(final PermissionRequest request)
       {
        try
        {
         Log.v("MZTES", "gvideo onPermissionRequest called");

          // Requests from any origin other than the loaded page are denied at once.
          if (!isWebphoneOrigin(request.getOrigin()))
          {
           AppConstants.getInstance().log(2,"WARNING, gvideo permission request denied for origin: "+request.getOrigin(),false);
           request.deny();
           return;
          }

          // PermissionGrantRunnable grants every resource the request names, on the activity's UI
          // thread.
          getActivity().runOnUiThread(new PermissionGrantRunnable(request));

          return;
        }
        catch (Throwable ex)
        {
         AppConstants.getInstance().logException(2,"gvideo onPermissionRequest",ex);
        }
       }
      });

  		 // With an empty url no page is loaded, and the screen is closed below.
  		 if (webphoneUrl != null && webphoneUrl.length() > 0)
  		 {
  		  if (webphoneUrl.indexOf("http:")!=0 && webphoneUrl.indexOf("https:")!=0)
   		  webphoneUrl = "https://" + webphoneUrl;
  		 	AppConstants.getInstance().log(4,"EVENT, gvideo load url (GET): "+webphoneUrl,false);
  		 	webView.loadUrl(webphoneUrl);
  		 }
       
       AppConstants.getInstance().log(4,"EVENT, gvideo Javascript interface added",false);
       // Page scripts call the interface by this name.
       webView.addJavascriptInterface(new JsInterface(),"AndroidWebphoneJsInterface");
		}
		catch (Throwable ex)
		{
		  AppConstants.getInstance().logException(2,"gvideo oncreate",ex);
		}
		// a failed start (no page to load) leaves no blank screen behind
		if (webphoneUrl == null || webphoneUrl.length() < 1)
		{
		  AppConstants.getInstance().log(2,"ERROR, gvideo no webphone page for: "+destination,false);
		  getParentFragmentManager().popBackStack("video", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private boolean isWebphoneOrigin(Uri origin)
	{
		if (origin == null || webphoneUrl == null || webphoneUrl.length() < 1)
			return false;
		Uri base = Uri.parse(webphoneUrl);
		return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(base.getScheme())
			&& origin.getHost() != null && origin.getHost().equalsIgnoreCase(base.getHost())
			&& effectivePort(origin) == effectivePort(base);
	}

	/**
	 * An explicit port wins, then 443 for https and 80 for http; any other scheme without a port
	 * gives -1, so two such URIs compare equal.
	 */
	private static int effectivePort(Uri uri)
	{
		int port = uri.getPort();
		if (port >= 0)
			return port;
		if ("https".equalsIgnoreCase(uri.getScheme()))
			return 443;
		if ("http".equalsIgnoreCase(uri.getScheme()))
			return 80;
		return -1;
	}

	@Override
	final public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			 super.onConfigurationChanged(newConfig);
		}
		catch (Throwable ex)
		{
			AppConstants.getInstance().logException(2,"gvideo onConfigurationChanged",ex);
		}
	}

	  ////////- onCreateView -//////
	@Override
	final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			AppConstants.getInstance().log(3,"EVENT, gvideo onCreateView",false);
			current = this;
	   final LinearLayout layout = new LinearLayout(getActivity());
      webView = new WebView(getActivity());
	   final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
		     ViewGroup.LayoutParams.MATCH_PARENT,
		     ViewGroup.LayoutParams.MATCH_PARENT);
		 layout.setLayoutParams(layoutParams);
		 
		 LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
		     ViewGroup.LayoutParams.MATCH_PARENT,
		     ViewGroup.LayoutParams.MATCH_PARENT);
		 webView.setLayoutParams(webViewParams);
		 // The WebView is not marked as a scroll container.
		 webView.setScrollContainer(false);
		 layout.addView(webView);
		 rootLayout = layout;
		 return layout;
		}
		catch (Throwable ex)
		{
			// On failure null is returned and the fragment gets no view.
			AppConstants.getInstance().logException(3,"phone onCreateView",ex);
		}
		
		return null;
	}

	@Override
	final public void onDestroy()
	{
	  try
	  {
	  	 super.onDestroy();
	  	 // Clearing only when current is this keeps a newer instance's registration from being
	  	 // erased, which the delayed hangup close relies on.
	  	 if (current==this)
	  	   current = null;
	   
	   AppConstants.getInstance().log(5,"EVENT, gvideo destroyed",false);
	  }
		catch (Throwable ex)
		{
			AppConstants.getInstance().logException(2,"gvideo destroy",ex);
		}
	}


}
