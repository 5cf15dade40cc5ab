// Stands in for the VoIP engine's audio.PermissionState (missing engine core): base of the audio-stream solo helper.
package audio;

import android.media.AudioManager;
import app.tasks.AppConstants;

public abstract class PermissionState {
    public abstract void initialize(AppConstants core, AudioManager audioManager);
    public abstract void enableSolo(int stream);
    public abstract void disableSolo();
}
