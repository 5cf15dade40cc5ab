/*
 * Keeps one audio stream in solo mode. enableSolo records the stream and, below API 23, calls
 * setStreamSolo on it; disableSolo undoes that for the recorded stream. soloActive makes a second
 * enable and an unmatched disable do nothing, and initialize must supply the AudioManager first.
 */
package app.tasks;

import android.media.AudioManager;

/**
 * Puts an audio stream into solo mode and back (only below API 23)
 */
public final class StreamSoloController extends audio.PermissionState 
{
public AudioManager audioManager=null;
public boolean soloActive = false;
public int soloStream = 0;

@Override
public final void initialize(AppConstants stack, AudioManager manager)
{
audioManager = manager;
}

/////////////////////////////////////
/////- enableSolo -/////
/////////////////////

@Override
public final void enableSolo(int stream)
{
if (soloActive == false)
 {
 soloStream = stream;
 if (AppConstants.apiLevel < 23)
  audioManager.setStreamSolo(stream, true);

 soloActive = true;
 }  
}

/////////////////////////////////////
/////- disableSolo -/////
//////////////////////

@Override
public final void disableSolo()
{
if (soloActive)
 {
 if (AppConstants.apiLevel < 23)
  audioManager.setStreamSolo(soloStream, false);

 soloActive = false;
 }	
}
	
}
