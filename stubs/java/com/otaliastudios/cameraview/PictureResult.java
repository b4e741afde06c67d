// Stand-in for com.otaliastudios.cameraview.PictureResult (the CameraView library), which no
// registry serves: the camera device and library can't be had here. Holds the JPEG bytes that
// CameraView.takePicture() made; toFile writes them off the main thread, as the library does, and
// reports the file (null on failure) back on the main thread.
package com.otaliastudios.cameraview;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PictureResult {

    private final byte[] data;

    PictureResult(@NonNull byte[] data) {
        this.data = data;
    }

    public void toFile(@NonNull final File file, @NonNull final FileCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File written = file;
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                    out.flush();
                } catch (IOException e) {
                    file.delete();
                    written = null;
                }
                final File result = written;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFileReady(result);
                    }
                });
            }
        }, "PictureResult-toFile").start();
    }
}
