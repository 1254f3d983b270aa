/*
 * Binds one local or remote video stream to a single view and relays rendering events to
 * listeners. A static map keyed by the native stream handle allows only one renderer per stream;
 * the entry is added on construction and removed in dispose. For a local stream, an
 * InternalPreviewRenderer binding is built on a background thread, then the view attaches video on
 * the main looper, and surface callbacks are forwarded to that binding. For a remote stream, a
 * VideoRenderer is started or stopped as the stream's availability changes. Frame-size,
 * first-frame and failure events fan out to views and RendererListeners on background threads.
 */
package com.azure.android.communication.calling;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.skype.android.video.render.GLTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * VideoStreamRenderer
 */
public final class VideoStreamRenderer {
    /**
     * Receives remote frame size changes, each tagged with a fresh causeId generated in
     * VideoRendererCallback.onSizeChanged.
     */
    interface RemoteVideoEventListener {
        void onSizeChanged(int width, int height, int causeId);
    }

    private static final String TAG = "Renderer";

    /**
     * Maps native stream handle to its renderer; the private constructor throws if a handle is
     * already present, and dispose removes the entry.
     */
    private static Map<Long, VideoStreamRenderer> RENDERERS = new HashMap<>();

    private LocalVideoStream localVideoStream;
    private RemoteVideoStream remoteVideoStream;
    private InternalPreviewRenderer previewRenderer;
    private VideoRenderer remoteVideoRenderer;
    private VideoOrientationManager videoOrientationManager;
    /**
     * Holds at most one view, since createView throws when it is non-empty; dispose sets it to
     * null, so code on other threads copies the reference once before using it.
     */
    private volatile ArrayList<VideoStreamRendererView> allViews = new ArrayList<>();
    /**
     * True between startVideo and stopVideo, so videoStateChanged issues each transition only
     * once.
     */
    private boolean remoteVideoStarted;
    private PropertyChangedListener remoteVideoStreamStateChangeListener;
    private Context context;
    private ArrayList<RemoteVideoEventListener> remoteVideoEventListeners;
    /**
     * Set on the first frame-size change or first remote frame, and reset when the local binding
     * is released for switching; onFrameSizeChanged uses it to decide whether to fire
     * onFirstFrameRendered.
     */
    private boolean isRendering;
    private ArrayList<RendererListener> listeners = new ArrayList<>();
    private AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Last reported frame size; null until the first size event arrives.
     */
    private StreamSize streamSize;

    private VideoStreamRenderer(Context context, long streamHandle) {
        // Checked before the put, so a rejected renderer leaves the existing map entry untouched.
        if (RENDERERS.containsKey(streamHandle)) {
            throw new CallingCommunicationException(CallingCommunicationErrors.MULTIPLE_RENDERERS_NOT_SUPPORTED);
        }
        this.context = context;
        videoOrientationManager = VideoOrientationManager.getInstance(context);
        remoteVideoEventListeners = new ArrayList<>();
        RENDERERS.put(streamHandle, this);
    }

    static VideoStreamRenderer getRenderer(LocalVideoStream stream) {
        return RENDERERS.get(stream.handle);
    }

    /**
     * Contructor
     * 
     * @param videoStream The video stream from which the view needs to be created. Non-Null.
     * @param context The Android context which will be used to create the view.
     */
    public VideoStreamRenderer(LocalVideoStream videoStream, Context context) {
        this(context, videoStream.handle);
        localVideoStream = videoStream;
    }

    /**
     * Contructor
     * 
     * @param videoStream The video stream from which the view needs to be created. Non-Null.
     * @param context The Android context which will be used to create the view.
     */
    public VideoStreamRenderer(RemoteVideoStream videoStream,  Context context) {
        this(context, videoStream.handle);
        remoteVideoStream = videoStream;
    }

    /**
     * Creates a VideoStreamRendererView from the chosen source and options.
     *
     * @return A VideoStreamRendererView.
     */
    public VideoStreamRendererView createView() {
        return createView(new CreateViewOptions(ScalingMode.CROP));
    }

    /**
     * Creates a VideoStreamRendererView from the chosen source and options.
     * 
     * @param options Options for the camera forwarding binding that needs
     *                to be attached to this view.
     * @return A VideoStreamRendererView.
     */
    public VideoStreamRendererView createView(CreateViewOptions options) {
        // Random non-negative value used only to correlate the log lines of this call.
        int causeId = (int)(Math.random() * Integer.MAX_VALUE);
        Log.debug1(TAG, "createView() causeId: 0x%08x", causeId);
        if (allViews.size() > 0) {
            throw new CallingCommunicationException(CallingCommunicationErrors.MULTIPLE_VIEWS_NOT_SUPPORTED);
        }
        // Local path: the view is returned at once while the binding is built off the calling
        // thread.
        if (localVideoStream != null) {
            VideoStreamRendererView view = new VideoStreamRendererView(this, videoOrientationManager, options, context);
            allViews.add(view);
            ExecutorService executor = Executors.newCachedThreadPool();
            executor.submit(() -> {
                // Created lazily and reused if a binding object already exists.
                if (previewRenderer == null) {
                    previewRenderer = new InternalPreviewRenderer(this);
                }
                previewRenderer.createBinding(localVideoStream);

                // attachVideo touches the view, so it runs on the main thread; localVideoStream is
                // re-read there because dispose may have cleared it in the meantime.
                new Handler(Looper.getMainLooper()).post(() -> {
                    LocalVideoStream stream = localVideoStream;
                    if (stream != null) {
                        view.attachVideo(stream.getSource().getCameraFacing(), causeId);
                    }
                });
            });
            return view;
        }
        // Remote path: the VideoRenderer is created once for the stream's id and kept for later
        // views.
        if (remoteVideoRenderer == null) {
            remoteVideoRenderer = new VideoRenderer(new VideoRendererCallback(), remoteVideoStream.getId());
        }
        VideoStreamRendererView view = new VideoStreamRendererView(this, options, context);
        allViews.add(view);

        // The listener is kept in a field so dispose can unregister the same instance.
        remoteVideoStreamStateChangeListener = event -> videoStateChanged(event);
        remoteVideoStream.addOnVideoStatusChangedListenerInternal(remoteVideoStreamStateChangeListener);

        // apply the current video state right away
        remoteVideoStreamStateChangeListener.onPropertyChanged(null);
 
        return view;
    }

    /**
     * Dispose
     */
    public void dispose() {
        // compareAndSet makes only the first call proceed; later calls log a warning and return.
        if (!disposed.compareAndSet(false, true)) {
            android.util.Log.w(TAG, "App attempted to dispose a Renderer object which was already disposed earlier.");
            Log.debug1(TAG, "Already disposed");
            return;
        }
        int causeId = (int)(Math.random() * Integer.MAX_VALUE);
        Log.debug1(TAG, "dispose() causeId: 0x%08x", causeId);

        // Every view is disposed with the same causeId before the renderer's own state is cleared.
        for (VideoStreamRendererView view : allViews) {
            view.dispose(causeId);
        }
        // Null here tells background tasks and recreateLocalBindingForSwitching that there is
        // nothing left to update.
        allViews = null;
        if (localVideoStream != null) {
            if (previewRenderer != null) {
                previewRenderer.releaseBinding(localVideoStream);
            }
            RENDERERS.remove(localVideoStream.handle);
            localVideoStream = null;
        } else {
            // A null remoteVideoRenderer means createView was never called, so no listener was
            // registered and no video was started.
            if (remoteVideoRenderer != null) {
                remoteVideoStream.removeOnVideoStatusChangedListenerInternal(remoteVideoStreamStateChangeListener);
                remoteVideoStreamStateChangeListener = null;

                remoteVideoRenderer.stopVideo(remoteVideoStream);
            }
            RENDERERS.remove(remoteVideoStream.handle);
            remoteVideoStream = null;
        }
        // Drops the remote size listeners so no further size events reach disposed views.
        remoteVideoEventListeners.clear();
    }

    /**
     * Internal use only.
     *
     * @exclude
     */
    public StreamSize getSize() {
        return streamSize;
    }

    /**
     * Listeners are notified of first-frame and start-failure events from executor threads.
     */
    public void addRendererListener(RendererListener listener) {
        listeners.add(listener);
    }

    public void removeRendererListener(RendererListener listener) {
        listeners.remove(listener);
    }

    boolean isRendering() {
        return isRendering;
    }

    /**
     * Example: the stream goes from unavailable to available, so startVideo runs and the flag
     * becomes true; another available event does nothing; a later unavailable event calls
     * stopVideo and clears the flag. Events after dispose are ignored.
     */
    private void videoStateChanged(PropertyChangedEvent args) {
        if (disposed.get()) {
            return;
        }
        if (!remoteVideoStream.isAvailable()) {
            if (remoteVideoStarted) {
                remoteVideoRenderer.stopVideo(remoteVideoStream);
                remoteVideoStarted = false;
            }
        } else {
            if (!remoteVideoStarted) {
                remoteVideoRenderer.startVideo(remoteVideoStream);
                remoteVideoStarted = true;
            }
        }
    }

    /**
     * Clearing previewRenderer makes recreateLocalBindingForSwitching build a fresh one, and
     * resetting isRendering lets the next frame-size change fire onFirstFrameRendered again.
     */
    void releaseLocalBindingForSwitching(int causeId) {
        Log.debug1(TAG, "releaseLocalBindingForSwitching causeId: 0x%08x", causeId);
        InternalPreviewRenderer renderer = previewRenderer;
        if (renderer != null) {
            renderer.releaseBinding(localVideoStream);
            isRendering = false;
            previewRenderer = null;
            Log.debug1(TAG, "releaseLocalBindingForSwitching binding released causeId: 0x%08x", causeId);
        }
    }

    /**
     * Expected after releaseLocalBindingForSwitching; builds a new binding for the stream and
     * re-attaches the existing view.
     */
    void recreateLocalBindingForSwitching(int causeId) {
        Log.debug1(TAG, "recreateLocalBindingForSwitching causeId: 0x%08x", causeId);
        // Read once, because dispose clears both. A renderer disposed before the switch completes
        // has nothing left to bind.
        LocalVideoStream stream = localVideoStream;
        ArrayList<VideoStreamRendererView> views = allViews;
        if (stream == null || views == null) {
            return;
        }
        previewRenderer = new InternalPreviewRenderer(this);
        previewRenderer.createBinding(stream);
        VideoStreamRendererView view = views.get(0);
        // Old child views are removed before attaching video with the stream's current camera
        // facing.
        new Handler(Looper.getMainLooper()).post(() -> {
            view.removeAllViews();
            view.attachVideo(stream.getSource().getCameraFacing(), causeId);
            Log.debug1(TAG, "recreateLocalBindingForSwitching causeId: 0x%08x", causeId);
        });
    }

    /**
     * firstTime is captured before isRendering is set, so only the first size change after start
     * or a camera switch notifies listeners; e.g. sizes 640x480 then 1280x720 give one
     * onFirstFrameRendered call and two view updates.
     */
    void onFrameSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        streamSize = new StreamSize(width, height);
        boolean firstTime = !isRendering;
        isRendering = true;

        ExecutorService executor = Executors.newCachedThreadPool();
        executor.submit(() -> {
            // Read once, because dispose may clear it meanwhile; then there is no view to notify.
            ArrayList<VideoStreamRendererView> views = allViews;
            if (views != null) {
                for (VideoStreamRendererView view : views) {
                    view.onFrameSizeChanged(surfaceTexture, width, height);
                }
            }
            if (firstTime) {
                for (RendererListener listener : listeners) {
                    listener.onFirstFrameRendered();
                }
            }
        });
    }

    /**
     * Only logs; the surface stays owned by its caller.
     */
    void onPreviewSurfaceUnset(SurfaceTexture surfaceTexture) {
        int causeId = (int)(Math.random() * Integer.MAX_VALUE);
        Log.debug1(TAG, "onPreviewSurfaceUnset causeId: 0x%08x", causeId);
    }

    /**
     * Reports a failed binding to each RendererListener on a background thread.
     */
    void onBindingFailed() {
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.submit(() -> {
            Log.debug1(TAG, "onBindingFailed()");
            for (RendererListener listener : listeners) {
                listener.onRendererFailedToStart();
            }
        });
    }

    /**
     * Only local streams have a preview binding to receive the surface; remote surfaces are not
     * forwarded here.
     */
    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        if (localVideoStream != null) {
            previewRenderer.attachSurface(surfaceTexture);
        }
    }

    void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (localVideoStream != null) {
            previewRenderer.detachSurface(surfaceTexture);
        }
    }

    /**
     * Used by views of a remote stream; it depends on remoteVideoRenderer, which is only created
     * on the remote path of createView.
     */
    GLTextureView createView(GLTextureView.SurfaceTextureAvailableListener listener) {
        return remoteVideoRenderer.createView(context, listener);
    }

    void addListener(RemoteVideoEventListener listener) {
        remoteVideoEventListeners.add(listener);
    }

    void removeListener(RemoteVideoEventListener listener) {
        remoteVideoEventListeners.remove(listener);
    }

    /**
     * Turns VideoRenderer callbacks into renderer state updates and listener notifications;
     * attach, detach and dispose events are only logged.
     */
    class VideoRendererCallback implements VideoRenderer.Callback {
        private static final String TAG = "VideoRendererCallback";

        @Override
        public void onBindingAttached() {
            Log.debug1(TAG, "onBindingAttached()");
        }
        @Override
        public void onBindingDetached() {
            Log.debug1(TAG, "onBindingDetached()");
        }
        @Override
        public void onBindingFailed() {
            VideoStreamRenderer.this.onBindingFailed();
        }
        @Override
        public void onRendererDisposed(VideoRenderer renderer, View view) {
            Log.debug1(TAG, "onRendererDisposed()");
        }
        @Override
        public void onSizeChanged(View view, int width, int height) {
            // Each size change gets its own causeId so listeners' log lines can be matched to it.
            int causeId = (int)(Math.random() * Integer.MAX_VALUE);
            Log.debug1(TAG, "onSizeChanged(), causeId: 0x%08x", causeId);
            streamSize = new StreamSize(width, height);
            for (RemoteVideoEventListener listener : remoteVideoEventListeners) {
                listener.onSizeChanged(width, height, causeId);    
            }
        }
        @Override
        public void onFirstFrameRendered(View view) {
            // isRendering is set on the callback thread before listeners are notified on a new
            // executor.
            isRendering = true;
            ExecutorService executor = Executors.newCachedThreadPool();
            executor.submit(() -> {
                Log.debug1(TAG, "onFirstFrameRendered()");
                for (RendererListener listener : listeners) {
                    listener.onFirstFrameRendered();
                }
            });
        }
    }
}
