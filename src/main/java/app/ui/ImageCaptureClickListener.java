/*
 * Prepares a camera capture for the signup activity. After closing the dialog it builds an
 * image.jpg path in a BAC folder under the public Pictures directory, or under the external
 * storage root on SDK levels below 8, creating the folder if absent. The resulting file goes into
 * activity.pictureFile before the capture intent starts, so the activity can read the photo when
 * the result returns. Path failures are logged at level 2 and leave pictureFile null.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.tasks.AppConstants;

import com.velterel.mizucall.NewUserSignup;

import java.io.File;

public final class ImageCaptureClickListener implements DialogInterface.OnClickListener
{
    public final NewUserSignup activity;

    public ImageCaptureClickListener(NewUserSignup activity)
    {
        this.activity=activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.cancel();
        File imageFile = null;
        try
        {
            StringBuilder path = new StringBuilder();
            File albumDir;
            try
            {
                // The public Pictures directory call is used only from SDK 8 on; older versions
                // write to the storage root.
                if (AppConstants.getSdkVersion() >= 8)
                {
                    albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BAC/");
                }
                else
                {
                    albumDir = Environment.getExternalStorageDirectory();
                }
                if (!albumDir.exists())
                {
                    albumDir.mkdirs();
                }
            }catch (Throwable e){
                AppCore.getInstance().logException(2, "newusersignup getAlbumDir", e);
                albumDir = null;
            }
            // a missing album directory fails here and leaves the image file unset
            imageFile = new File(path.append(albumDir.toString()).append("/image.jpg").toString());
        }catch (Throwable e){
            AppCore.getInstance().logException(2, "newusersignup CreateImageFile", e);
        }
        // Must be set before the intent starts, since the output URI is built from this field.
        activity.pictureFile = imageFile;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(activity.pictureFile));
        // The result returns to the activity under request code 199.
        activity.startActivityForResult(intent, 199);
    }
}
