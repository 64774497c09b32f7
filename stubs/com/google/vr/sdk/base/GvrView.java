// Stand-in for the Google VR SDK (com.google.vr.sdk.base): only what this project uses.
package com.google.vr.sdk.base;

import android.content.Context;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A surface that renders with a StereoRenderer on its own GL thread, once its surface exists and a
 * renderer is set. Each frame runs the queued events, then onNewFrame with the head transform
 * (the identity: this stand-in tracks no head), onDrawEye for the whole surface (MONOCULAR) or,
 * in stereo mode, for the left and the right half, and onFinishFrame. No surface is made where
 * there is no display (e.g. in a JVM test), so nothing is rendered there.
 */
public class GvrView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /** The renderer's hooks, called on the GL thread. */
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private final Object lock = new Object();
    private final List<Runnable> events = new ArrayList<>();
    private final HeadTransform headTransform = new HeadTransform();
    private StereoRenderer renderer;
    private int eglContextClientVersion = 1;
    private volatile boolean stereoMode = true;
    private RenderThread thread;
    private boolean surfaceAvailable;
    private boolean paused;
    private boolean shutDown;
    /** Whether the renderer got onSurfaceCreated and not yet onRendererShutdown. */
    private boolean rendererStarted;
    private int surfaceWidth;
    private int surfaceHeight;

    public GvrView(Context context) {
        this(context, null);
    }

    public GvrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setEGLContextClientVersion(int version) {
        this.eglContextClientVersion = version;
    }

    public void setRenderer(StereoRenderer renderer) {
        synchronized (lock) {
            this.renderer = renderer;
            startIfReady();
        }
    }

    /** Runs the event on the GL thread before the next frame. */
    public void queueEvent(Runnable event) {
        synchronized (lock) {
            if (!shutDown) {
                events.add(event);
            }
        }
    }

    public boolean getStereoModeEnabled() {
        return stereoMode;
    }

    public void setStereoModeEnabled(boolean enabled) {
        this.stereoMode = enabled;
    }

    /**
     * The runnable run when the user closes the stereo view; null removes it. This stand-in shows
     * no close button, so it never runs it.
     */
    public void setOnCloseButtonListener(Runnable listener) {
    }

    /** Stops drawing frames until onResume. */
    public void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * Stops the GL thread for good; the renderer gets onRendererShutdown (on the GL thread while it
     * runs) if it was started.
     */
    public void shutdown() {
        RenderThread running;
        synchronized (lock) {
            if (shutDown) {
                return;
            }
            shutDown = true;
            events.clear();
            running = thread;
            thread = null;
            if (running != null) {
                running.finish(true);
            }
            lock.notifyAll();
        }
        if (running != null && running != Thread.currentThread()) {
            joinQuietly(running);
        }
        StereoRenderer toShutDown = null;
        synchronized (lock) {
            if (rendererStarted) {
                rendererStarted = false;
                toShutDown = renderer;
            }
        }
        if (toShutDown != null) {
            toShutDown.onRendererShutdown();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceAvailable = true;
            startIfReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            if (thread != null) {
                thread.sizeChanged = true;
            }
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        RenderThread running;
        synchronized (lock) {
            surfaceAvailable = false;
            running = thread;
            thread = null;
            if (running != null) {
                running.finish(false);
            }
            lock.notifyAll();
        }
        if (running != null) {
            joinQuietly(running);
        }
    }

    private void startIfReady() {
        if (thread == null && renderer != null && surfaceAvailable && !shutDown) {
            thread = new RenderThread();
            thread.sizeChanged = surfaceWidth > 0;
            thread.start();
        }
    }

    private static void joinQuietly(Thread t) {
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class RenderThread extends Thread {
        private boolean running = true;
        /** Whether the renderer is shut down on this thread when it ends. */
        private boolean shutdownRenderer;
        boolean sizeChanged;
        private final Eye monocular = new Eye(Eye.Type.MONOCULAR);
        private final Eye left = new Eye(Eye.Type.LEFT);
        private final Eye right = new Eye(Eye.Type.RIGHT);
        private final Viewport viewport = new Viewport();

        RenderThread() {
            super("GvrView-GL");
        }

        void finish(boolean shutdownRenderer) {
            this.running = false;
            this.shutdownRenderer = shutdownRenderer;
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            EGLContext context = EGL10.EGL_NO_CONTEXT;
            EGLSurface surface = EGL10.EGL_NO_SURFACE;
            StereoRenderer r;
            try {
                if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2])) {
                    return;
                }
                int[] configAttribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE,
                        eglContextClientVersion >= 2 ? EGL_OPENGL_ES2_BIT : 1, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                if (!egl.eglChooseConfig(display, configAttribs, configs, 1, count) || count[0] == 0) {
                    return;
                }
                EGLConfig config = configs[0];
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        new int[]{EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL10.EGL_NONE});
                surface = egl.eglCreateWindowSurface(display, config, getHolder(), null);
                if (context == EGL10.EGL_NO_CONTEXT || surface == EGL10.EGL_NO_SURFACE
                        || !egl.eglMakeCurrent(display, surface, surface, context)) {
                    return;
                }
                synchronized (lock) {
                    r = renderer;
                    rendererStarted = true;
                }
                r.onSurfaceCreated(config);
                while (true) {
                    int width;
                    int height;
                    boolean changed;
                    List<Runnable> pending;
                    synchronized (lock) {
                        while (running && (paused || surfaceWidth <= 0)) {
                            lock.wait();
                        }
                        if (!running) {
                            break;
                        }
                        width = surfaceWidth;
                        height = surfaceHeight;
                        changed = sizeChanged;
                        sizeChanged = false;
                        pending = new ArrayList<>(events);
                        events.clear();
                    }
                    if (changed) {
                        r.onSurfaceChanged(width, height);
                    }
                    for (Runnable event : pending) {
                        event.run();
                    }
                    r.onNewFrame(headTransform);
                    // Each eye is drawn straight into its half of the window surface; the library
                    // renders the eyes offscreen and applies lens distortion correction before
                    // display.
                    if (stereoMode) {
                        int half = width / 2;
                        drawEye(r, left, 0, half, height);
                        drawEye(r, right, half, width - half, height);
                    } else {
                        drawEye(r, monocular, 0, width, height);
                    }
                    viewport.setViewport(0, 0, width, height);
                    r.onFinishFrame(viewport);
                    egl.eglSwapBuffers(display, surface);
                }
                boolean shutdownNow;
                synchronized (lock) {
                    shutdownNow = shutdownRenderer && rendererStarted;
                    if (shutdownNow) {
                        rendererStarted = false;
                    }
                }
                if (shutdownNow) {
                    r.onRendererShutdown();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                if (display != EGL10.EGL_NO_DISPLAY) {
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    if (surface != EGL10.EGL_NO_SURFACE) {
                        egl.eglDestroySurface(display, surface);
                    }
                    if (context != EGL10.EGL_NO_CONTEXT) {
                        egl.eglDestroyContext(display, context);
                    }
                }
            }
        }

        private void drawEye(StereoRenderer r, Eye eye, int x, int width, int height) {
            eye.getViewport().setViewport(x, 0, width, height);
            GLES20.glViewport(x, 0, width, height);
            r.onDrawEye(eye);
        }
    }
}
