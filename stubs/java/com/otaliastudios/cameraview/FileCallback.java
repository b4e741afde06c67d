// Stand-in for com.otaliastudios.cameraview.FileCallback (the CameraView library), which no
// registry serves: the camera device and library can't be had here. Receives the written file,
// or null when writing failed, on the main thread.
package com.otaliastudios.cameraview;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.io.File;

public interface FileCallback {

    @UiThread
    void onFileReady(@Nullable File file);
}
