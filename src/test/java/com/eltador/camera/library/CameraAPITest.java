/*
 * Tests the legacy CameraAPI on Robolectric's ShadowCamera, with camera 0 registered and a fresh
 * manager for each test. Frames are raised through the shadow of the android.hardware.Camera held
 * in the private field "camera". recorder logs callback name, camera id and first byte, so each
 * frame entry shows which callback saw which buffer. The tests cover buffer requeueing, refusals,
 * the single and registered callbacks, fake frames, counting and rate, and the preview target.
 */
package com.eltador.camera.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.eltador.camera.library.base.ICameraAPI;
import com.eltador.camera.library.base.IPreviewCallback;
import com.eltador.camera.library.base.Option;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraAPITest {
    /**
     * The only option the tests expect to start: the default format and the default size are each
     * refused in startIsRefusedForMissingCameraFormatSizeOrSecondStart.
     */
    private static final Option VGA_NV21 = new Option.Builder()
            .previewWidth(640).previewHeight(480).format(ImageFormat.NV21).build();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> frames = new ArrayList<>();
    private Camera2Manager manager;

    @Before
    public void setUp() {
        // Registers only id 0 with the shadow, so CameraAPI(1) has no camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        manager = Camera2ManagerTest.freshManager();
        manager.init(context);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private IPreviewCallback recorder(String name) {
        return (id, data, ts, option) -> frames.add(name + id + ":" + data[0]);
    }

    /** Opens camera 0 through the manager, as an app does, and waits for the worker thread. */
    private ICameraAPI open(ICameraAPI camera) {
        manager.open(camera);
        Camera2ManagerTest.idleWorker(manager);
        return camera;
    }

    /** The phone's part: a preview frame through the callback that the library set. */
    private static ShadowCamera phone(ICameraAPI camera) {
        return shadowOf((Camera) ReflectionHelpers.getField(camera, "camera"));
    }

    @Test
    public void startedCameraDeliversFramesAndRequeuesTheBuffer() {
        ICameraAPI camera = manager.createCamera(0).options(VGA_NV21).registerPreviewCallback(recorder("r"));
        open(camera);
        assertTrue(camera.isPreviewed());
        ShadowCamera phone = phone(camera);
        // The first queued buffer holds a whole NV21 frame: 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, phone.getAddedCallbackBuffers().get(0).length);

        byte[] frame = {7};
        // A one-byte frame still reaches the callback, so delivery does not check the frame's
        // size.
        phone.invokePreviewCallback(frame);
        assertEquals(List.of("r0:7"), frames);
        // The very array just delivered goes back to the camera for reuse, so on a device a later
        // frame may overwrite data kept after the callback returns.
        assertSame(frame, phone.getAddedCallbackBuffers().get(1));

        manager.close(camera);
        Camera2ManagerTest.idleWorker(manager);
        assertFalse(camera.isPreviewed());
        assertTrue(phone.isReleased());
    }

    @Test
    public void startIsRefusedForMissingCameraFormatSizeOrSecondStart() {
        // Built directly, without the manager; camera 1 was never registered.
        assertFalse("no camera 1", new CameraAPI(1).startPreview());
        ICameraAPI camera = manager.createCamera(0);
        // The default format, YV12 per the message, is refused.
        assertFalse("default YV12", camera.startPreview());
        camera.options(new Option.Builder().format(ImageFormat.NV21).build());
        // With NV21 set, the default size, 1280x720 per the message, is still refused.
        assertFalse("1280x720", camera.startPreview());
        camera.options(VGA_NV21);
        assertTrue(camera.startPreview());
        // A second start while preview runs is refused.
        assertFalse("second start", camera.startPreview());
        camera.stopPreview();
    }

    @Test
    public void everyFrameReachesTheSingleAndEachRegisteredCallback() {
        IPreviewCallback a = recorder("a");
        ICameraAPI camera = open(manager.createCamera(0).options(VGA_NV21));
        // a is registered twice but must run once, and unregistering a callback never registered
        // changes nothing. The expected order puts the single callback first, then the registered
        // ones in registration order.
        camera.setPreviewCallback(recorder("s")).registerPreviewCallback(a).registerPreviewCallback(a)
                .registerPreviewCallback(recorder("b")).unregisterPreviewCallback(recorder("unknown"));
        phone(camera).invokePreviewCallback(new byte[] {1});
        assertEquals(List.of("s0:1", "a0:1", "b0:1"), frames);

        // Only the registered callbacks go; the one set with setPreviewCallback keeps receiving.
        camera.clearPreviewCallback();
        phone(camera).invokePreviewCallback(new byte[] {2});
        assertEquals(List.of("s0:1", "a0:1", "b0:1", "s0:2"), frames);
        camera.stopPreview();
    }

    @Test
    public void fakeFramesReplaceRealOnesOnlyWhenEnabled() {
        ICameraAPI camera = open(manager.createCamera(0).options(VGA_NV21)).registerPreviewCallback(recorder("r"));
        // Dropped because fakes are still off. Once enabled, the real frame {2} is dropped too,
        // and only {3} arrives.
        camera.fakeFrame(new byte[] {1}, 0, 640, 480, ImageFormat.NV21);
        camera.setFakeEnable(true);
        phone(camera).invokePreviewCallback(new byte[] {2});
        camera.fakeFrame(new byte[] {3}, 0, 640, 480, ImageFormat.NV21);
        assertEquals(List.of("r0:3"), frames);
        camera.stopPreview();
    }

    @Test
    public void fakeFramesAreDescribedByTheirOwnSizeAndFormat() {
        IPreviewCallback describe = (id, data, ts, option) ->
                frames.add(option.previewWidth + "x" + option.previewHeight + "/" + option.format);
        ICameraAPI observed = new CameraAPI(0).options(VGA_NV21).registerPreviewCallback(describe);
        observed.setFakeEnable(true);
        // The Option handed to the callback carries the fake frame's 4x2 size and YV12 format, not
        // VGA_NV21. Camera 1 works as well, with no options and no device.
        observed.fakeFrame(new byte[12], 0, 4, 2, ImageFormat.YV12);
        ICameraAPI withoutOptions = new CameraAPI(1).setPreviewCallback(describe);
        withoutOptions.setFakeEnable(true);
        withoutOptions.fakeFrame(new byte[12], 0, 4, 2, ImageFormat.YV12);
        assertEquals(List.of("4x2/" + ImageFormat.YV12, "4x2/" + ImageFormat.YV12), frames);
    }

    @Test
    public void framesAreCountedAndTheirRateMeasured() {
        ICameraAPI camera = open(manager.createCamera(0).options(VGA_NV21));
        // Frames at 0, 500 and 1000 ms: the count is 3, and the third closes a 1000 ms interval
        // holding 2 frames, so 2 fps.
        for (int i = 0; i < 3; i++) {
            phone(camera).invokePreviewCallback(new byte[1]);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        assertEquals(3, camera.getOutputFrameCount());
        assertEquals(2f, camera.getFps(), 0.01f);
        camera.stopPreview();
    }

    @Test
    public void lastTargetSetIsHandedToTheCamera() {
        SurfaceView view = new SurfaceView(context);
        ICameraAPI camera = open(manager.createCamera(0).options(VGA_NV21).target(view));
        // A SurfaceView target reaches the camera as its SurfaceHolder.
        assertSame(view.getHolder(), phone(camera).getPreviewDisplay());
        camera.stopPreview();

        open(camera.target(new SurfaceTexture(0)));
        // After retargeting to a SurfaceTexture and opening again, no preview display is set, so
        // the earlier holder is not carried over.
        assertNull(phone(camera).getPreviewDisplay());
        camera.stopPreview();
    }
}
