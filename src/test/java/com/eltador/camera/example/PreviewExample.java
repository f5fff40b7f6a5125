/*
 * Runs as a JUnit test but asserts nothing: it prints what a caller of Camera2Manager sees.
 * Robolectric supplies camera 0, and the test feeds it sixteen preview buffers on a simulated
 * clock. It then reads the counters and shuts down in the order the library expects: close,
 * destroyCamera, release.
 */
package com.eltador.camera.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.eltador.camera.library.Camera2Manager;
import com.eltador.camera.library.base.ICameraAPI;
import com.eltador.camera.library.base.Option;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * What an app does with the library, with Robolectric playing the phone: opens legacy camera 0 at
 * 640x480 NV21, prints each frame it receives, then the frame count and rate.
 * Run with: mvn -B test -Dtest=PreviewExample
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewExample {
    @Test
    public void run() throws InterruptedException {
        // The phone: one camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        // The app: create, configure and open camera 0.
        Camera2Manager manager = Camera2Manager.getInstance();
        // init has to come before createCamera; Camera2ManagerTest shows that every manager call
        // before init throws IllegalStateException.
        manager.init(RuntimeEnvironment.getApplication());
        ICameraAPI camera = manager.createCamera(0)
                .options(new Option.Builder().previewWidth(640).previewHeight(480).format(ImageFormat.NV21).fps(15).build())
                .registerPreviewCallback((cameraId, data, timestamp, option) -> System.out.println(
                        "frame: camera " + cameraId + ", " + data.length + " bytes, " + option.previewWidth + "x" + option.previewHeight));
        manager.open(camera);
        // open only posts the start to the manager's worker thread, as Camera2ManagerTest shows,
        // so the example polls until preview is running before feeding frames.
        while (!camera.isPreviewed()) {
            Thread.sleep(10);
        }

        // The phone: a second of preview frames at 15 fps.
        Camera phoneCamera = ReflectionHelpers.getField(camera, "camera");
        // That makes 16 frames 67 ms apart on the simulated clock, so the last one lands at 1005
        // ms. A rate measured as FPSMonitor does comes to 15 * 1000 / 1005, about 14.9.
        for (int i = 0; i <= 15; i++) {
            // 640 * 480 * 3 / 2 = 460800 bytes, the size of one NV21 frame: a full-size luma plane
            // plus half as much interleaved chroma.
            shadowOf(phoneCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            ShadowSystemClock.advanceBy(Duration.ofMillis(67));
        }

        // The app: read the figures, then close and let go.
        System.out.println("frames: " + camera.getOutputFrameCount() + ", fps: " + camera.getFps());
        manager.close(camera);
        manager.destroyCamera(0);
        manager.release();
    }
}
