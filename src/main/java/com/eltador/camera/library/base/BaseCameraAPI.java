/*
 * Provides the shared state and frame fan-out for camera implementations, leaving startPreview and
 * stopPreview to subclasses. Fluent setters record a single render target, the options and the
 * preview listeners, and each returns this for chaining. Frames reaching onFrame go first to the
 * deprecated single callback, then to every listener in the observable. A fake mode, switched by
 * setFakeEnable, makes the two entry points exclusive: while it is on, onFrame drops camera frames
 * and only fakeFrame delivers; while it is off, fakeFrame does nothing.
 */
package com.eltador.camera.library.base;

import android.database.Observable;
import android.graphics.SurfaceTexture;
import android.support.annotation.VisibleForTesting;
import android.view.SurfaceView;

import com.eltador.sdk.library.utils.FPSMonitor;

public abstract class BaseCameraAPI implements ICameraAPI, IPreviewCallback {
    protected int cameraId;
    protected boolean isPreviewed;

    protected SurfaceView surfaceView;
    protected SurfaceTexture surfaceTexture;

    protected Option option;
    @Deprecated
    protected IPreviewCallback previewCallback;
    protected PreviewCallbackObservable previewCallbackObservable = new PreviewCallbackObservable();

    protected FPSMonitor fps = new FPSMonitor();

    @Override
    public ICameraAPI target(SurfaceView surfaceView) {
        // Setting one target clears the other, so after either call at most one of surfaceView and
        // surfaceTexture is non-null.
        this.surfaceView = surfaceView;
        this.surfaceTexture = null;
        return this;
    }

    @Override
    public ICameraAPI target(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        this.surfaceView = null;
        return this;
    }

    @Deprecated
    @Override
    public ICameraAPI setPreviewCallback(IPreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        return this;
    }

    @Override
    public ICameraAPI registerPreviewCallback(IPreviewCallback previewCallback) {
        previewCallbackObservable.registerObserver(previewCallback);
        return this;
    }

    @Override
    public ICameraAPI unregisterPreviewCallback(IPreviewCallback previewCallback) {
        previewCallbackObservable.unregisterObserver(previewCallback);
        return this;
    }

    @Override
    public ICameraAPI clearPreviewCallback() {
        previewCallbackObservable.unregisterAll();
        return this;
    }

    @Override
    public ICameraAPI options(Option option) {
        this.option = option;
        return this;
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public boolean isPreviewed() {
        return isPreviewed;
    }

    @Override
    public String getCameraName() {
        // The name is the runtime subclass's simple name plus the id, so a subclass named Foo with
        // id 1 reports "Foo 1".
        return this.getClass().getSimpleName() + " " + cameraId;
    }

    @Override
    public float getFps() {
        return fps.getFps();
    }

    @Override
    public long getOutputFrameCount() {
        return fps.getOutputFrameCount();
    }



    @Override
    public void onFrame(int cameraId, byte[] data, long timestamp, Option option) {
        // Camera frames are suppressed while fake mode is on, so tests see only the injected
        // frames.
        if (fakeEnable) {
            return;
        }
        if(previewCallback != null) {
            // Listeners receive this camera's stored id rather than the cameraId argument.
            previewCallback.onFrame(this.cameraId, data, timestamp, option);
        }
        if (previewCallbackObservable != null) {
            previewCallbackObservable.onFrame(this.cameraId, data, timestamp, option);
        }
    }

    @Override
    public void fakeFrame(byte[] data, long timestamp, int width, int height, int format) {
        // Injected frames are ignored unless fake mode is on.
        if (!fakeEnable) {
            return;
        }
        // A fake frame gets its own Option, so the camera's option, which may be a shared default,
        // keeps its settings.
        Option fakeOption = new Option.Builder().previewWidth(width).previewHeight(height).format(format)
                .fps(option != null ? option.fps : Option.DEFAULT_FPS).build();
        if(previewCallback != null) {
            previewCallback.onFrame(this.cameraId, data, timestamp, fakeOption);
        }
        if (previewCallbackObservable != null) {
            previewCallbackObservable.onFrame(this.cameraId, data, timestamp, fakeOption);
        }
    }

    @VisibleForTesting
    private boolean fakeEnable;

    @Override
    public void setFakeEnable(boolean enable) {
        this.fakeEnable = enable;
    }






    /**
     * An observer list that also acts as a callback, so one onFrame call reaches every registered
     * listener in registration order.
     */
    protected class PreviewCallbackObservable extends Observable<IPreviewCallback> implements IPreviewCallback {
        public int size() {
            return mObservers.size();
        }

        @Override
        public void registerObserver(IPreviewCallback observer) {
            // A duplicate registration is a no-op here, whereas the base
            // android.database.Observable would throw IllegalStateException.
            if (mObservers.contains(observer)) {
                return;
            }
            super.registerObserver(observer);
        }

        @Override
        public void unregisterObserver(IPreviewCallback observer) {
            // Likewise, unregistering a listener that is not registered is ignored instead of
            // throwing.
            if (!mObservers.contains(observer)) {
                return;
            }
            super.unregisterObserver(observer);
        }

        @Override
        public void onFrame(int cameraId, byte[] data, long timestamp, Option option) {
            // Holds the same lock that Observable uses for registration, so another thread cannot
            // change the list mid-dispatch; listeners run while it is held.
            synchronized(mObservers) {
                for (int i = 0; i < mObservers.size(); i++) {
                    IPreviewCallback listener = mObservers.get(i);
                    listener.onFrame(cameraId, data, timestamp, option);
                }
            }
        }
    }
}
