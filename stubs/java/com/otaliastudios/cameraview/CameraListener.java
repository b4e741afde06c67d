// Stand-in for com.otaliastudios.cameraview.CameraListener (the CameraView library), which no
// registry serves: the camera device and library can't be had here. Callbacks come on the main
// thread; only the picture callback the app overrides is kept.
package com.otaliastudios.cameraview;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

public abstract class CameraListener {

    /** Called when CameraView.takePicture() has a picture ready. */
    @UiThread
    public void onPictureTaken(@NonNull PictureResult result) {
    }
}
