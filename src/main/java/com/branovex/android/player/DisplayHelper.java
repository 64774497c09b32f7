/*
 * Tracks the display setup behind the selected media route and decides whether video may be shown
 * on secondary displays. registerCallback attaches a MediaRouteCallback to the system MediaRouter
 * and pushes an initial snapshot at once. On route changes and selections the callback rebuilds a
 * DisplayInfo from the displays that have a non-zero size, and hands it to the PlayerController
 * only when it differs from the last one. checkDisplayUsage weighs such a snapshot against an SDK
 * bit mask and the DRM configuration, and unregisterCallback detaches the callback again.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;

import androidx.core.hardware.display.DisplayManagerCompat;

import com.branovex.tracing.Tracer;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class DisplayHelper {

    /**
     * Creates the callback but does not register it; pass it to registerCallback to start
     * receiving route events.
     */
    static MediaRouteCallback createCallback(Context context, PlayerController controller) {
        return new MediaRouteCallback(context, controller);
    }

    static void registerCallback(Context context, MediaRouteCallback callback) {
        // A null callback makes both registerCallback and unregisterCallback do nothing.
        if (callback == null) {
            return;
        }
        MediaRouter mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // Mask of the live and user route types
        mMediaRouter.addCallback(8388615, callback);
        // Pushes the current state right away instead of waiting for the first route event; a null
        // route makes updateRoute look up the selected route itself.
        callback.updateRoute(null);
    }

    /**
     * Tests the snapshot against bits of sdkSetting: 8 allows secondary displays outright, 2
     * allows them only when config is null, and 4 allows them only when info.secure is set.
     * Example: setting 6 with a DRM config and an insecure display fails both the 2 and the 4
     * check, so it logs the error and returns false.
     */
    static boolean checkDisplayUsage(DisplayInfo info, int sdkSetting, DrmConfiguration config) {
        Tracer.log("CL-Display-Setting", sdkSetting);
        Tracer.log("CL-Display-Count", info.numberOfDisplays);
        Tracer.log("CL-Presentation-Display-Count", info.numberOfPresentationDisplays);
        Tracer.log("CL-Display-Remote", info.remote);
        Tracer.log("CL-Display-Secure", info.secure);

        // Restrictions apply only with at least one presentation display and a display count other
        // than one, so the no-route snapshot of 1 display and 0 presentation displays always
        // passes.
        if (info.numberOfPresentationDisplays != 0 && info.numberOfDisplays != 1) {
            if ((sdkSetting & 8) > 0) {
                return true;
            } else if (config == null && (sdkSetting & 2) > 0) {
                return true;
            } else if ((sdkSetting & 4) > 0 && info.secure) {
                return true;
            }

            String errorMessage = "Secondary display usage not permitted! SDK-Setting: "
                    + sdkSetting
                    + " Number of displays: " + info.numberOfDisplays
                    + " Number of presentation displays: " + info.numberOfPresentationDisplays
                    + " DRM-Configuration: " + (config != null)
                    + " Display marked as secure: " + info.secure;

            Logger.error("DisplayHelper", errorMessage);
            Tracer.log("DisplayHelper", errorMessage);

            return false;
        }

        return true;
    }

    /**
     * Keeps only displays whose reported size has no zero side, so 0x0 entries don't count toward
     * the display totals or the secure check. One Point and one Rect are reused for every display.
     */
    private static List<Display> filterValidDisplays(Display[] displays) {
        List<Display> result = new ArrayList<>();
        Point displayRealSize = new Point();
        Rect displayRect = new Rect();

        for (Display display : displays) {
            boolean validDisplay = true;

            // On 17 and up we can use the Display#getRealSize method, otherwise we have to use the Display#getRectSize method.
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(displayRealSize);
                if (displayRealSize.x == 0 || displayRealSize.y == 0) {
                    Logger.info("DisplayHelper", "Exclude Display '" + display.getName() + "' from check cause the real display size is reported as 0x0");
                    validDisplay = false;
                }
            } else {
                display.getRectSize(displayRect);
                if (displayRect.width() == 0 || displayRect.height() == 0) {
                    Logger.info("DisplayHelper", "Exclude Display from check cause the display rect size is reported as " + displayRect);
                    validDisplay = false;
                }
            }

            if (validDisplay) {
                result.add(display);
            }
        }

        return result;
    }

    static void unregisterCallback(Context context, MediaRouteCallback callback) {
        if (callback == null) {
            return;
        }
        MediaRouter mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mMediaRouter.removeCallback(callback);
    }

    static class MediaRouteCallback extends MediaRouter.SimpleCallback {
        private final Context context;
        private final PlayerController controller;
        /**
         * Last snapshot sent; it is null until the first updateRoute, so the first update always
         * notifies the controller.
         */
        private DisplayInfo currentInfo;

        public MediaRouteCallback(Context context, PlayerController controller) {
            this.context = context;
            this.controller = controller;
            this.currentInfo = null;
        }

        /**
         * A null route means the currently selected route is looked up, using the same mask as
         * registration.
         */
        private void updateRoute(MediaRouter.RouteInfo route) {
            if (route == null) {
                MediaRouter mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
                route = mMediaRouter.getSelectedRoute(8388615);
            }

            DisplayInfo newInfo = buildDisplayInfo(route);
            // Only send updates if something has actually changed
            if (currentInfo == null || !currentInfo.equals(newInfo)) {
                if (controller != null) {
                    controller.onDisplayInfoChanged(newInfo);
                }
            }

            currentInfo = newInfo;
        }

        /**
         * Starts out true, so an empty list counts as secure, and the first display missing either
         * flag ends the loop with false. Below API 17 no display is checked, which is why
         * buildDisplayInfo also tests the version before calling this.
         */
        @TargetApi(17)
        private boolean areDisplaysSecure(List<Display> displays) {
            boolean isSecure = true;

            for (Display display : displays) {
                // Display flags are only available 17+
                if (Build.VERSION.SDK_INT >= 17) {
                    int flags = display.getFlags();
                    boolean secure = (flags & Display.FLAG_SECURE) != 0;
                    boolean supportsProtectedBuffers = (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;
                    if (!secure || !supportsProtectedBuffers) {
                        isSecure = false;
                        break;
                    }
                }
            }

            return isSecure;
        }

        private DisplayInfo buildDisplayInfo(MediaRouter.RouteInfo route) {
            // If no route is present we assume there are no multiple displays
            if (route == null) {
                return new DisplayInfo(false, false, 1, 0);
            }

            DisplayManagerCompat displayManager = DisplayManagerCompat.getInstance(context);

            // Both counts leave out zero-sized displays; the second list holds only displays in
            // the presentation category.
            List<Display> displays = filterValidDisplays(displayManager.getDisplays());
            List<Display> presentationDisplays = filterValidDisplays(displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION));

            // Remote playback is done when the video is displayed on the remote device instead of the actual device
            boolean isRemote = (route.getPlaybackType() & MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) != 0;
            // Determine whether or not the displays are secure, that's needed to display protected content on them
            boolean secure = Build.VERSION.SDK_INT >= 17 && areDisplaysSecure(displays);

            return new DisplayInfo(isRemote, secure, displays.size(), presentationDisplays.size());
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            // The changed route need not be the selected one, so the selected route is read again
            // instead of using info.
            updateRoute(null);
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            // The newly selected route is used directly.
            updateRoute(info);
        }
    }
}
