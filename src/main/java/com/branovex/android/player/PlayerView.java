/*
 * A FrameLayout that owns the video surface and connects it to a PlayerController. Construction
 * reads the surface type, adds a video container at index 0 and collects views from the registered
 * components in sorted order. prepareView creates a SurfaceView or TextureView on demand, and
 * setPlayerController binds a controller, hands it the collected views and the current surface,
 * and detaches any previous controller. computeAspectSize works out the surface size from the
 * aspect ratio and scaling mode, and releaseView tears the surface down again.
 */
package com.branovex.android.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerViewPlugin.PlayerViewComponent;
import com.branovex.resources.Styleable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A view holder for a player view and its sub views.
 * <p>
 * The video surface (a SurfaceView or a TextureView) lives in its own container view, while the
 * views created by the registered player view components are handed to the player controller.
 * </p>
 */
public class PlayerView extends FrameLayout implements PlayerViewHolder {
    /**
     * Both callbacks receive this view; releaseView removes them from the surface again.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolderCallback(this);
    private TextureView.SurfaceTextureListener textureCallback = new TextureSurfaceListener(this);
    /**
     * Modes 0 and 1 size the surface to the aspect ratio in computeAspectSize, with 1 enlarging it
     * to fill the view; 2 keeps the offered size.
     */
    private int scalingMode = 0;
    // 0 creates a SurfaceView, 1 creates a TextureView
    private int surfaceType = 0;
    /**
     * Added to each controller that is set and removed when that controller is replaced.
     */
    private final PlaybackEventAdapter controllerListener = new AspectRatioUpdater(this);

    /**
     * 0 means unknown: computeAspectSize then returns the offered size and updateVisibility hides
     * the container.
     */
    float aspectRatio;
    protected FrameLayout videoContainer;
    protected View surfaceView;
    public PlayerController playerController;
    private boolean surfaceHidden;
    public Surface surface;

    /**
     * Views from the components, created once in the constructor and handed to every controller
     * that is set; it stays null in edit mode, where initComponents is skipped.
     */
    private List<View> pendingViews;
    /**
     * Registry of the player view components.
     */
    private PlayerViewComponentRegistry componentRegistry;
    private PlayerLifecycle lifecycleDelegate;
    /**
     * Set only by the four-argument constructor, after the components have already been created;
     * it is applied through setAnalyticsDisabled whenever a controller is set.
     */
    private boolean secure;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        readAttributes(context, attrs);

        videoContainer = new PlayerViewFrame(this, context, null, 0);
        addView(videoContainer, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Edit mode skips the component registry and its views.
        if (!isInEditMode()) {
            initComponents();
        }
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle, boolean secure) {
        this(context, attrs, defStyle);
        this.secure = secure;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray v = context.getTheme().obtainStyledAttributes(
                attrs,
                Styleable.PlayerView,
                0, 0);

        try {
            // The attribute is not range-checked here; any value other than 1 ends up as a
            // SurfaceView in ensureSurface. The finally block recycles the array even if reading
            // it throws.
            surfaceType = v.getInt(Styleable.PlayerView_surface, 0);
        } finally {
            v.recycle();
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setSurfaceType(int type) {
        // Affects only the next surface creation; an existing surface view is kept until
        // releaseView.
        if (type != 0 && type != 1) {
            throw new IllegalArgumentException(type + " is not a valid surface type!");
        }
        this.surfaceType = type;
    }

    private void addSurfaceView() {
        final SurfaceView sv = new SurfaceView(getContext());
        sv.getHolder().addCallback(surfaceCallback);
        videoContainer.addView(sv, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (!isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // With DRM on the surface is marked secure, so its content stays out of screenshots
            // and off non-secure displays; the call needs API 17.
            sv.setSecure(PlayerSDK.drmEnabled);
        }

        surfaceView = sv;
        // The holder's Surface is taken right away; addTextureView leaves surface unset.
        surface = sv.getHolder().getSurface();
    }

    private void addTextureView() {
        final TextureView sv = new TextureView(getContext(), null);
        sv.setSurfaceTextureListener(textureCallback);
        videoContainer.addView(sv, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView = sv;
    }

    private void initComponents() {
        ensureComponentRegistry();
        pendingViews = new LinkedList<>();

        List<PlayerViewComponent> components = new ArrayList<>(componentRegistry.getComponents().values());
        // Sorting with OrderComparator fixes the order in which views are created and later added
        // to each controller.
        Collections.sort(components, new OrderComparator(this));

        for (PlayerViewComponent component : components) {
            pendingViews.addAll(component.createViews(this));
        }
    }

    final void updateVisibility() {
        // Only ever hides the container; a nonzero ratio leaves its visibility as it is.
        if (aspectRatio == 0.0F) {
            videoContainer.setVisibility(View.INVISIBLE);
        }
    }

    final void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            // The value is stored either way; a layout is requested only when a surface view
            // exists.
            if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }

    /**
     * Returns the surface size for an offered width and height. The target ratio is compared with
     * the view's ratio, and within 1% the size is kept. Otherwise the mismatched side is shrunk to
     * fit, and mode 1 then scales both sides up by the same factor to fill the view. Example:
     * 1000x1000 with ratio 16/9 gives a deformation of about 0.78 and a height of 562, so mode 0
     * returns 1000x562 and mode 1 about 1779x1000.
     */
    public Pair<Integer, Integer> computeAspectSize(int width, int height) {
        if (surfaceHidden) {
            // A hidden surface collapses to zero size.
            return new Pair<>(0, 0);
        }

        // Scaling mode 2 keeps the given size
        if (aspectRatio == 0 || scalingMode == 2) {
            return new Pair<>(width, height);
        } else {
            float viewWidth = width;
            float viewHeight = height;
            float viewRatio = viewWidth / viewHeight;
            float aspectDeformation = aspectRatio / viewRatio - 1;
            if (Math.abs(aspectDeformation) <= 0.01F) {
                return new Pair<>(width, height);
            }

            if (aspectDeformation > 0) {
                height = (int) (width / aspectRatio);
                float heightAspectDeformation = viewHeight / height - 1;
                if (scalingMode == 1) {
                    // The compound assignment casts the float result back to int, dropping the
                    // fraction.
                    height += heightAspectDeformation * height;
                    width += heightAspectDeformation * width;
                }
            } else {
                width = (int) (height * aspectRatio);
                float widthAspectDeformation = viewWidth / width - 1;
                if (scalingMode == 1) {
                    height += widthAspectDeformation * height;
                    width += widthAspectDeformation * width;
                }
            }

            return new Pair<>(width, height);
        }
    }

    public <T> T findComponent(Class<T> type) {
        PlayerViewComponentRegistry registry = componentRegistry;
        if (registry == null) {
            return null;
        }

        // Matches id() exactly, so subclasses do not match. The first match in map
        // order wins; null without a registry or a match.
        for (Map.Entry<Class, PlayerViewComponent> entry : registry.getComponents().entrySet()) {
            final Class clazz = entry.getValue().id();
            if (clazz != null && clazz.equals(type)) {
                //noinspection unchecked
                return (T) entry.getValue();
            }
        }
        return null;
    }

    @Override
    public void prepareView() {
        ensureSurface();
    }

    @Override
    public void releaseView() {
        if (surfaceView == null) {
            return;
        }

        if (surface != null) {
            if (playerController != null) {
                // The controller lets go of the surface before it is released.
                playerController.setVideoSurface((Surface) null);
            }
            surface.release();
            surface = null;
        }
        // Unhooks the callbacks so the removed view stops reporting surface changes to this view.
        if (surfaceView instanceof SurfaceView) {
            ((SurfaceView) surfaceView).getHolder().removeCallback(surfaceCallback);
        } else if (surfaceView instanceof TextureView) {
            ((TextureView) surfaceView).setSurfaceTextureListener(null);
        }
        videoContainer.removeView(surfaceView);
        // Cleared so that the next prepareView builds a new surface view.
        surfaceView = null;
    }

    @Override
    public PlayerController getPlayerControllerOrNull() {
        return playerController;
    }

    void ensureComponentRegistry() {
        if (componentRegistry == null) {
            componentRegistry = PlayerViewComponentRegistry.create();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        PlayerController controller = playerController;
        // While playing, the view takes focus if no child holds it, so that key events keep
        // reaching this hierarchy.
        if (controller != null && (controller.getAnalyticsCallbacks().isPlaying()) && getFocusedChild() == null) {
            requestFocus();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Ensures the surface view has been created.
     */
    protected void ensureSurface() {
        // An existing surface view of either type is kept, so repeated calls create nothing new.
        if (surfaceView != null) {
            return;
        }

        if (surfaceType == 1) {
            addTextureView();
        } else {
            addSurfaceView();
        }
    }

    @Override
    public PlayerLifecycle getLifecycleDelegate() {
        // Created lazily; onDetachedFromWindow destroys it only if it was created.
        if (lifecycleDelegate == null) {
            lifecycleDelegate = new PlayerLifecycle(this);
        }
        return lifecycleDelegate;
    }

    @Override
    public PlayerController getPlayerController() {
        if (playerController == null) {
            // Going through setPlayerController means the new controller also receives the pending
            // views and any existing surface.
            setPlayerController(new PlayerController(getContext()));
        }
        return playerController;
    }

    /**
     * Gets the view that holds all player related components.
     *
     * @return A view
     */
    @Override
    public ViewGroup getRootView() {
        return this;
    }

    @Override
    public int getScalingMode() {
        return scalingMode;
    }

    /**
     * Gets the holder view for the video surface.
     *
     * @return The video container.
     */
    public ViewGroup getVideoView() {
        return videoContainer;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        PlayerLifecycle delegate = this.lifecycleDelegate;
        if (delegate != null) {
            delegate.destroy();
        }
    }

    @Override
    public void setPlayerController(PlayerController playerController) {
        PlayerController previous = this.playerController;
        // Setting the same controller again skips the teardown, but it is still bound again and
        // receives the listener and the pending views once more.
        if (previous != null && playerController != previous) {
            previous.removeListener(controllerListener);
            previous.bind(null);
            previous.setVideoSurface((Surface) null);
            previous.clearViews();
        }
        this.playerController = playerController;

        PlayerController current = this.playerController;
        if (current != null) {
            current.bind(this);
            playerController.addListener(controllerListener);
            playerController.setAnalyticsDisabled(secure);
            for (View view : pendingViews) {
                playerController.addView(view.getId(), view);
            }
            // Make sure that background surface is correctly bound if the surface was created
            if (surface != null) {
                playerController.setVideoSurface(surface);
            }
        }
    }

    @Override
    public void setScalingMode(int scalingMode) {
        if (this.scalingMode != scalingMode) {
            this.scalingMode = scalingMode;
            if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }

    public void setSurfaceVisibility(boolean visible) {
        // Hiding makes computeAspectSize return 0x0 on the next layout.
        this.surfaceHidden = !visible;
        if (surfaceView != null) {
            surfaceView.requestLayout();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Hidden means INVISIBLE, so the view keeps its space in the layout.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
