// Stand-in for the camera device behind android.hardware.Camera (the host's part, compiled with the
// tests and named in robolectric.properties). Robolectric's ShadowCamera opens the cameras the tests
// register, but hands back no picture: the four-argument takePicture, which CameraView's Camera1
// engine calls, goes to the native camera, which does nothing here. This keeps ShadowCamera and,
// like a device, answers that takePicture with the shutter and then a JPEG of the picture size set
// in the parameters (a plain grey frame, made by the JVM's ImageIO), on the looper of the thread
// that asked, as the camera's event handler delivers it.
package com.torvinix.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static final int GREY = 0x607D8B;

    @RealObject private Camera camera;

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        final Camera.Size size = getParameters().getPictureSize();
        // Unlike android.hardware.Camera, which posts to the looper of the thread that opened it,
        // this posts to the looper of the thread calling takePicture, never calls raw or postview,
        // and leaves the preview running.
        new Handler(Looper.myLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(jpeg(size.width, size.height), camera);
                }
            }
        });
    }

    private static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, GREY);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
