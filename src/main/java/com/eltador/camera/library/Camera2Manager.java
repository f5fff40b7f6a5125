/*
 * Keeps one process-wide registry of camera objects keyed by camera type and id, builds them
 * through a replaceable factory, and runs their start and stop on one background thread. init must
 * be called first: it stores the context weakly and starts the work thread. Until then, and after
 * release, create, destroy, open and close throw IllegalStateException. create and destroy take an
 * id and an optional type, and the typed wrapper methods supply that type. open and close post
 * startPreview and stopPreview to the work thread, so they run one at a time in posting order.
 */
package com.eltador.camera.library;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.eltador.camera.library.base.CameraFactory;
import com.eltador.camera.library.base.ICameraAPI;
import com.eltador.sdk.library.modules.log.EltadorLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Camera2Manager {
    private static final String TAG = Camera2Manager.class.getSimpleName();

    /**
     * volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile Camera2Manager sInstance;

    private CameraFactory mCameraFactory;

    /**
     * Keyed by getUniqueKey, so the same id under different types holds separate objects.
     */
    private Map<String, ICameraAPI> mCameraArray = new HashMap<>();
    private WeakReference<Context> mContext;
    private Handler mWorkHandler;

    /**
     * Passed as the second argument of create and destroy, and used by DefaultCameraFactory to
     * choose the implementation.
     */
    public interface CameraType {
        int CAMERA_1 = 0;
        int CAMERA_2 = 1;
        int CAMERA_USB = 2;
        int CAMERA_OTHER = 3;
    }

    private Camera2Manager() {
        mCameraFactory = new DefaultCameraFactory();
    }

    public static Camera2Manager getInstance() {
        if (sInstance == null) {
            synchronized (Camera2Manager.class) {
                if (sInstance == null) {
                    sInstance = new Camera2Manager();
                }
            }
        }

        return sInstance;
    }

    public void init(Context context) {
        // Calling init again ends the previous work thread; posts already due on it still run
        // there, and later posts go to the new thread.
        if (mWorkHandler != null) {
            mWorkHandler.getLooper().quitSafely();
        }
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mWorkHandler = new Handler(handlerThread.getLooper());
        // Held weakly, so mContext.get() can return null once the context is collected.
        mContext = new WeakReference<>(context);
    }

    public void release() {
        if (mContext == null) {
            throw new IllegalStateException("release context is null.");
        }
        // Pending open and close posts not yet run are dropped, so a queued startPreview or
        // stopPreview may never happen.
        mWorkHandler.removeCallbacksAndMessages(null);
        mWorkHandler.getLooper().quitSafely();
        mWorkHandler = null;
        mContext.clear();
        mContext = null;
    }

    /**
     * Affects only cameras created later; objects already in the registry are kept.
     */
    public void setCameraFactory(CameraFactory factory) {
        mCameraFactory = factory;
    }

    private String getUniqueKey(int cameraType, int cameraId) {
        return cameraType + "_" + cameraId;
    }

    /**
     * The first argument is the id and the optional second the type, defaulting to CAMERA_1;
     * calling with no arguments makes cameraId[0] throw. create(0, 1) uses key "1_0", and repeated
     * calls return the same object. A null from the factory is not cached, so the next call tries
     * again.
     */
    public synchronized ICameraAPI create(int... cameraId) {
        int theCameraId = cameraId[0];
        if (mContext == null) {
            throw new IllegalStateException("create context is null.");
        }
        int theCameraType = CameraType.CAMERA_1;
        if (cameraId.length > 1) {
            theCameraType = cameraId[1];
        }
        EltadorLog.d(TAG, "create cameraId = " + theCameraId + ", cameraType = " + theCameraType);
        String cameraKey = getUniqueKey(theCameraType, theCameraId);
        ICameraAPI camera = mCameraArray.get(cameraKey);
        if (camera == null) {
            camera = mCameraFactory.createCamera(mContext.get(), theCameraId, theCameraType);
            if (camera != null) {
                mCameraArray.put(cameraKey, camera);
            }
        }
        return camera;
    }

    /**
     * Detaches the preview callbacks and drops the object from the registry, but does not call
     * stopPreview. A running preview therefore needs close before destroy.
     */
    public synchronized void destroy(int... cameraId) {
        int theCameraId = cameraId[0];
        if (mContext == null) {
            throw new IllegalStateException("destroy context is null.");
        }
        int theCameraType = CameraType.CAMERA_1;
        if (cameraId.length > 1) {
            theCameraType = cameraId[1];
        }
        String cameraKey = getUniqueKey(theCameraType, theCameraId);
        EltadorLog.d(TAG, "destroy cameraId = " + theCameraId + ", cameraType = " + theCameraType);
        if (mCameraArray != null) {
            ICameraAPI cameraAPI = mCameraArray.get(cameraKey);
            if(cameraAPI != null) {
                cameraAPI.setPreviewCallback(null);
                cameraAPI.clearPreviewCallback();
            }
            mCameraArray.remove(cameraKey);
        }
    }

    /**
     * Uses the same key as create(cameraId) with no type.
     */
    public ICameraAPI createCamera(int cameraId) {
        EltadorLog.d(TAG, "create cameraId = " + cameraId);
        return create(cameraId, CameraType.CAMERA_1);
    }

    public void destroyCamera(int cameraId) {
        EltadorLog.d(TAG, "destroy cameraId = " + cameraId);
        destroy(cameraId, CameraType.CAMERA_1);
    }

    public ICameraAPI createUSBCamera(int cameraId) {
        EltadorLog.d(TAG, "createUSBCamera cameraId = " + cameraId);
        return create(cameraId, CameraType.CAMERA_USB);
    }

    public void destroyUSBCamera(int cameraId) {
        EltadorLog.d(TAG, "destroyUSBCamera cameraId = " + cameraId);
        destroy(cameraId, CameraType.CAMERA_USB);
    }

    public ICameraAPI createCamera2(int cameraId) {
        EltadorLog.d(TAG, "createCamera2 cameraId = " + cameraId);
        return create(cameraId, CameraType.CAMERA_2);
    }

    public void destroyCamera2(int cameraId) {
        EltadorLog.d(TAG, "destroyCamera2 cameraId = " + cameraId);
        destroy(cameraId, CameraType.CAMERA_2);
    }

    public ICameraAPI createOtherCamera(int cameraId) {
        EltadorLog.d(TAG, "createOtherCamera cameraId = " + cameraId);
        return create(cameraId, CameraType.CAMERA_OTHER);
    }

    public void destroyOtherCamera(int cameraId) {
        EltadorLog.d(TAG, "destroyOtherCamera cameraId = " + cameraId);
        destroy(cameraId, CameraType.CAMERA_OTHER);
    }

    /**
     * A null camera is ignored, but only after the context check. The startPreview result and any
     * exception are only logged on the work thread; nothing is returned to the caller.
     */
    public void open(final ICameraAPI camera) {

        EltadorLog.d(TAG, "open camera = " + camera);

        if (mContext == null) {
            throw new IllegalStateException("open context is null.");
        }
        if (camera == null) {
            return;
        }
        EltadorLog.d(TAG, "open cameraId = " + camera.getCameraId());

        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean rst = camera.startPreview();
                    EltadorLog.d(TAG, "open cameraId = " + camera.getCameraId() + (rst ? " success." : " failed."));
                } catch (Exception e) {
                    EltadorLog.d(TAG, "open cameraId = " + camera.getCameraId(), e);
                }
            }
        });
    }

    public void close(final ICameraAPI camera) {

        EltadorLog.d(TAG, "close camera = " + camera);

        if (mContext == null) {
            throw new IllegalStateException("close context is null.");
        }
        if (camera == null) {
            return;
        }
        EltadorLog.d(TAG, "close cameraId = " + camera.getCameraId());
        // Posted to the same thread as open, so a close posted after an open runs after that
        // startPreview.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean rst = camera.stopPreview();
                    EltadorLog.d(TAG, "close cameraId = " + camera.getCameraId() + (rst ? " success." : " failed."));
                } catch (Exception e) {
                    EltadorLog.d(TAG, "close cameraId = " + camera.getCameraId(), e);
                }
            }
        });
    }

    /**
     * A new list is filled under the lock, so callers can iterate it while the registry changes.
     * Its order follows the HashMap.
     */
    public synchronized List<ICameraAPI> getCameras() {
        List<ICameraAPI> cameraAPIS = new ArrayList<>();
        for (String cameraKey : mCameraArray.keySet()) {
            cameraAPIS.add(mCameraArray.get(cameraKey));
        }
        return cameraAPIS;
    }


    /**
     * The ctx argument is ignored in favor of the manager's stored context. CAMERA_1, CAMERA_OTHER
     * and any unknown type all produce a CameraAPI built from the id alone.
     */
    private class DefaultCameraFactory implements CameraFactory {

        @Override
        public ICameraAPI createCamera(Context ctx, int cameraId, int type) {
            switch (type) {
                case CameraType.CAMERA_2:
                    return new Camera2API(mContext.get(), cameraId);
                case CameraType.CAMERA_USB:
                    return new USBCameraAPI(mContext.get(), cameraId);
                case CameraType.CAMERA_1:
                case CameraType.CAMERA_OTHER:
                default:
                    return new CameraAPI(cameraId);
            }
        }

    }
}
