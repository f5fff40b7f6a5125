/*
 * Tests Camera2Manager's singleton life cycle: the registry keyed by type and id, the pluggable
 * factory, ordered open and close on a worker thread named Camera2Manager, and
 * IllegalStateException outside init and release. freshManager, idleWorker and idle are shared
 * with the other camera tests. They reset the singleton by reflection and run the queued tasks of
 * a handler's looper, so asynchronous open and close become deterministic.
 */
package com.eltador.camera.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;

import com.eltador.camera.library.Camera2Manager.CameraType;
import com.eltador.camera.library.base.BaseCameraAPI;
import com.eltador.camera.library.base.ICameraAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Camera2ManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Camera2Manager manager;

    @Before
    public void setUp() {
        manager = freshManager();
    }

    @After
    public void tearDown() {
        // The last test shows release throws on a manager that is not initialised, so release runs
        // only while mContext is set.
        if (ReflectionHelpers.getField(manager, "mContext") != null) {
            manager.release();
        }
    }

    /** A manager that no earlier test has touched, as in a new process. */
    static Camera2Manager freshManager() {
        // getInstance builds a new manager only when sInstance is null, so clearing it gives each
        // test its own registry and worker.
        ReflectionHelpers.setStaticField(Camera2Manager.class, "sInstance", null);
        return Camera2Manager.getInstance();
    }

    /** Runs what open and close have posted so far on the manager's worker thread. */
    static void idleWorker(Camera2Manager manager) {
        idle(manager, "mWorkHandler");
    }

    /** Runs what has been posted so far on the looper of the owner's handler field. */
    static void idle(Object owner, String handlerField) {
        Handler handler = ReflectionHelpers.getField(owner, handlerField);
        // Robolectric's idle runs the looper's tasks that are due; nothing posted by open or close
        // runs before this.
        shadowOf(handler.getLooper()).idle();
    }

    @Test
    public void registryKeepsOneCameraPerTypeAndId() {
        manager.init(context);
        // create(0) gives the legacy CameraAPI, the same object that createCamera(0) then returns:
        // there is one instance per type and id.
        ICameraAPI camera = manager.create(0);
        assertTrue(camera instanceof CameraAPI);
        assertSame(camera, manager.createCamera(0));
        ICameraAPI camera2 = manager.createCamera2(0);
        ICameraAPI usb = manager.createUSBCamera(0);
        // Same id and class as camera but a different type, so a separate instance is expected.
        ICameraAPI other = manager.createOtherCamera(0);
        assertTrue(camera2 instanceof Camera2API);
        assertTrue(usb instanceof USBCameraAPI);
        assertTrue(other instanceof CameraAPI);
        assertNotSame(camera, other);
        assertEquals(new HashSet<>(Arrays.asList(camera, camera2, usb, other)), new HashSet<>(manager.getCameras()));

        List<byte[]> frames = new ArrayList<>();
        camera.registerPreviewCallback((id, data, ts, option) -> frames.add(data));
        camera.setFakeEnable(true);
        manager.destroyCamera(0);
        // After destroyCamera the old object delivers nothing, even with fake frames enabled.
        camera.fakeFrame(new byte[1], 0, 1, 1, 0);
        assertEquals(0, frames.size());
        // Only the destroyed camera leaves the registry; the other three types under id 0 stay.
        assertEquals(3, manager.getCameras().size());
        assertNotSame(camera, manager.createCamera(0));
    }

    @Test
    public void customFactoryIsHandedContextIdAndType() {
        manager.init(context);
        List<String> calls = new ArrayList<>();
        manager.setCameraFactory((ctx, cameraId, type) -> {
            // The expected list shows the type printed as 2 for USB, 0 for the legacy camera and 1
            // for Camera2.
            calls.add(cameraId + "/" + type);
            assertSame(context, ctx);
            // Returning null for id 7 lets the test check that a null result is not cached.
            return cameraId == 7 ? null : new CameraAPI(cameraId);
        });
        ICameraAPI usb = manager.createUSBCamera(1);
        // The second lookup of USB camera 1 is served from the registry without calling the
        // factory again.
        assertSame(usb, manager.create(1, CameraType.CAMERA_USB));
        manager.createCamera(5);
        assertNull(manager.create(7, CameraType.CAMERA_2));
        // Asks the factory again, hence the two "7/1" entries.
        manager.create(7, CameraType.CAMERA_2);
        assertEquals(Arrays.asList("1/2", "5/0", "7/1", "7/1"), calls);
    }

    @Test
    public void openAndCloseRunOnTheWorkerThreadInCallOrder() {
        manager.init(context);
        List<String> events = new ArrayList<>();
        // Records the thread each call runs on, to prove it is the manager's worker and not the
        // test thread.
        ICameraAPI camera = new BaseCameraAPI() {
            @Override
            public boolean startPreview() {
                return events.add("start " + Thread.currentThread().getName());
            }

            @Override
            public boolean stopPreview() {
                return events.add("stop " + Thread.currentThread().getName());
            }
        };
        manager.open(camera);
        manager.close(camera);
        manager.open(camera);
        // Null cameras are ignored, with no event and no exception.
        manager.open(null);
        manager.close(null);
        idleWorker(manager);
        // Nothing ran before idleWorker, and then the calls ran in the order they were made.
        assertEquals(Arrays.asList("start Camera2Manager", "stop Camera2Manager", "start Camera2Manager"), events);
    }

    @Test
    public void callsBeforeInitOrAfterReleaseThrow() {
        ICameraAPI camera = new CameraAPI(0);
        // Round 0 checks a manager that was never initialised, round 1 one that was released; init
        // after release works again.
        for (int round = 0; round < 2; round++) {
            assertThrows(IllegalStateException.class, () -> manager.create(0));
            assertThrows(IllegalStateException.class, () -> manager.destroy(0));
            assertThrows(IllegalStateException.class, () -> manager.open(camera));
            assertThrows(IllegalStateException.class, () -> manager.close(camera));
            assertThrows(IllegalStateException.class, manager::release);
            manager.init(context);
            manager.release();
        }
    }
}
