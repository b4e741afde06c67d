// Stand-in for com.otaliastudios.cameraview.CameraView (the CameraView library), which no registry
// serves, and for the camera device behind it, which this machine lacks. It is a View to put in a
// layout; it opens with its lifecycle owner (resume) and closes with it (pause). While open,
// takePicture() makes a small solid-colour JPEG (no real capture) and hands it to the registered
// CameraListeners' onPictureTaken on the main thread, as the library does.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {

    private static final int PICTURE_WIDTH = 640;
    private static final int PICTURE_HEIGHT = 480;
    private static final int PICTURE_COLOR = Color.rgb(96, 125, 139);
    private static final int JPEG_QUALITY = 90;

    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LifecycleOwner lifecycleOwner;
    private boolean opened;

    private final LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                opened = true;
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                opened = false;
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                opened = false;
                listeners.clear();
                source.getLifecycle().removeObserver(this);
                lifecycleOwner = null;
            }
        }
    };

    public CameraView(@NonNull Context context) {
        this(context, null);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // no preview frames to draw: a dark surface stands where the preview would be
        setBackgroundColor(Color.BLACK);
    }

    /** Ties open/close to the owner's resume/pause; a later owner replaces the earlier one. */
    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
            opened = false;
        }
        lifecycleOwner = owner;
        if (owner != null) {
            // the observer is brought up to the owner's current state (ON_RESUME if already resumed)
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
    }

    public void addCameraListener(@NonNull CameraListener listener) {
        listeners.add(listener);
    }

    /** Like the library, does nothing while the camera is closed. */
    public void takePicture() {
        if (!opened) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PICTURE_COLOR);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        bitmap.recycle();
        final PictureResult result = new PictureResult(jpeg.toByteArray());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : listeners) {
                    listener.onPictureTaken(result);
                }
            }
        });
    }
}
