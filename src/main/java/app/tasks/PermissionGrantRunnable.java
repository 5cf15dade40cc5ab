package app.tasks;

import android.webkit.PermissionRequest;

/**
 * Grants all resources asked for by a WebView permission request.
 */
public final class PermissionGrantRunnable implements Runnable
{
public final PermissionRequest request;

public PermissionGrantRunnable( PermissionRequest request ) {
  super();
  this.request = request;
}
		
		/////////////////////////////////////
		//////- run -/////
		////////////////////////////
@Override
public final void run()
		{
			// Grants exactly what was requested, so any origin check must run before this.
			request.grant(request.getResources());
		}
}
