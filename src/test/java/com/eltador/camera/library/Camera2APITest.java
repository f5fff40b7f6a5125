/*
 * Exercises Camera2API against Robolectric's camera2 shadows. setUp registers camera "0", which
 * advertises only a 1280x720 YUV_420_888 output, and initialises a fresh manager.
 * ShadowPlanesImageReader makes every acquireNextImage return a hand-built 4x2 image, so a test
 * can call onImageAvailable itself and check the bytes its callback receives. One test opens and
 * closes through the manager. The others build Camera2API directly to check NV21 and YV12
 * repacking for both chroma pixel strides, closing of the image when a callback throws, and
 * refusal of an unknown camera or an unlisted size.
 */
package com.eltador.camera.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;

import com.eltador.camera.library.base.ICameraAPI;
import com.eltador.camera.library.base.Option;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2APITest.ShadowPlanesImageReader.class)
public class Camera2APITest {
    /**
     * Y is the 4x2 luma plane, one byte per pixel; each chroma plane has 2x1 samples. All values
     * are distinct, so any misplaced byte shows up in the repacked array.
     */
    private static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte U0 = 20, U1 = 21, V0 = 30, V1 = 31;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Static, since the anonymous Image is built in a static method. It counts close calls across
     * all tests, so a test must reset it before relying on it.
     */
    private static int closedImages;
    private Camera2Manager manager;

    /** The host's part: Robolectric's images carry no planes, so the reader hands out the test's. */
    @Implements(ImageReader.class)
    public static class ShadowPlanesImageReader extends ShadowImageReader {
        /**
         * Shared by all readers and returned unchanged on every acquire, so each test sets it just
         * before triggering onImageAvailable.
         */
        static Image next;

        @Implementation
        protected Image acquireNextImage() {
            return next;
        }
    }

    @Before
    public void setUp() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        // 1280x720 YUV_420_888 is the only size this map lists, so the last test expects 640x480
        // to be refused.
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
        // Only id "0" is registered, which is why createCamera2(1) in the last test finds no
        // camera.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Clears the singleton so that no registry or worker thread from an earlier test carries
        // over.
        manager = Camera2ManagerTest.freshManager();
        manager.init(context);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /** A 4x2 image; with pixel stride 2 each chroma plane holds width * height / 2 - 1 bytes. */
    private static Image image(int pixelStride) {
        // With pixel stride 2 the planes mimic one interleaved buffer V0 U0 V1 U1: the V plane
        // starts at V0 and the U plane at U0. Each plane finds its own samples at offsets 0 and 2,
        // with the other plane's samples in between.
        byte[] v = pixelStride == 1 ? new byte[] {V0, V1} : new byte[] {V0, U0, V1};
        byte[] u = pixelStride == 1 ? new byte[] {U0, U1} : new byte[] {U0, V1, U1};
        // Y, U, V is the plane order that Image uses for YUV_420_888.
        Image.Plane[] planes = {plane(Y, 1), plane(u, pixelStride), plane(v, pixelStride)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return 4; }
            @Override public int getHeight() { return 2; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { closedImages++; }
        };
    }

    private static Image.Plane plane(byte[] bytes, int pixelStride) {
        return new Image.Plane() {
            // Chroma here is a single row (height 2 / 2), so the row stride of 4 only ever steps
            // through the two luma rows.
            @Override public int getRowStride() { return 4; }
            @Override public int getPixelStride() { return pixelStride; }
            // A new wrapper on each call starts at position 0, so reading the buffer more than
            // once sees the same bytes.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
    }

    @Test
    public void openedCameraRepacksEachImageUntilClosed() {
        ICameraAPI camera = manager.createCamera2(0).target(new SurfaceTexture(0));
        camera.registerPreviewCallback((id, data, ts, option) -> frames.add(id == 0 ? data : null));
        manager.open(camera);
        // The worker and then the camera's own handler are idled so that the posted open steps
        // have all run before the asserts.
        Camera2ManagerTest.idleWorker(manager);
        Camera2ManagerTest.idle(camera, "mHandler");
        Camera2ManagerTest.idle(camera, "mHandler");

        assertTrue(camera.isPreviewed());
        assertNotNull(ReflectionHelpers.getField(camera, "mCaptureSession"));
        CaptureRequest.Builder request = ReflectionHelpers.getField(camera, "mCaptureRequestBuilder");
        // Two targets: the SurfaceTexture given as the target and the ImageReader's surface that
        // feeds onImageAvailable.
        assertEquals(2, request.build().getTargets().size());
        ShadowPlanesImageReader.next = image(1);
        ((Camera2API) camera).onImageAvailable(ReflectionHelpers.getField(camera, "mImageReader"));
        assertEquals(1, frames.size());
        // 12 = 8 luma bytes + 2 V + 2 U, that is 1.5 bytes per pixel for the 4x2 image.
        assertEquals(12, frames.get(0).length);

        manager.close(camera);
        Camera2ManagerTest.idleWorker(manager);
        assertFalse(camera.isPreviewed());
        assertNull(ReflectionHelpers.getField(camera, "mCameraDevice"));
    }

    @Test
    public void imagesAreRepackedAsNv21OrYv12ForBothPixelStrides() {
        // NV21 is Y followed by V and U alternating; YV12 is Y followed by all V and then all U.
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, V0, U0, V1, U1};
        byte[] yv12 = {1, 2, 3, 4, 5, 6, 7, 8, V0, V1, U0, U1};
        // The third case passes the platform's ImageFormat.NV21 rather than Option.FORMAT_NV21 and
        // expects the same bytes.
        Object[][] cases = {{Option.FORMAT_NV21, 1, nv21}, {Option.FORMAT_NV21, 2, nv21},
                {ImageFormat.NV21, 2, nv21}, {Option.FORMAT_YV12, 1, yv12}, {Option.FORMAT_YV12, 2, yv12}};
        // One reader serves every case; its own images are never used, because the shadow returns
        // ShadowPlanesImageReader.next.
        ImageReader reader = ImageReader.newInstance(4, 2, ImageFormat.YUV_420_888, 2);
        for (Object[] c : cases) {
            Camera2API camera = new Camera2API(context, 0);
            camera.options(new Option.Builder().format((int) c[0]).build());
            camera.registerPreviewCallback((id, data, ts, option) -> frames.add(data));
            ShadowPlanesImageReader.next = image((int) c[1]);
            camera.onImageAvailable(reader);
            // remove(0) leaves the list empty for the next case; if no frame was delivered it
            // throws and fails the test.
            assertArrayEquals("format " + c[0] + ", stride " + c[1], (byte[]) c[2], frames.remove(0));
        }
    }

    @Test
    public void imageIsClosedWhenACallbackThrows() {
        Camera2API camera = new Camera2API(context, 0);
        camera.options(new Option.Builder().build());
        camera.registerPreviewCallback((id, data, ts, option) -> { throw new IllegalStateException(); });
        ShadowPlanesImageReader.next = image(1);
        closedImages = 0;
        // The callback's exception must not escape onImageAvailable, or the test fails here, and
        // the image must still be closed exactly once.
        camera.onImageAvailable(ImageReader.newInstance(4, 2, ImageFormat.YUV_420_888, 2));
        assertEquals(1, closedImages);
    }

    @Test
    public void unknownCameraOrUnmappedSizeIsRefused() {
        assertFalse(manager.createCamera2(1).startPreview());
        ICameraAPI camera = manager.createCamera2(0).options(new Option.Builder().previewWidth(640).previewHeight(480).build());
        // Camera 0 exists, but 640x480 is not in its stream configuration map.
        assertFalse(camera.startPreview());
    }
}
